package land.deepseek.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.StartApp;

/** File export from the page: LandNative download-start / -chunk / -end / -cancel. */
@RunWith(RobolectricTestRunner.class)
public class FileExportTest {
    MainActivity activity;
    List<String> replies = new ArrayList<>();

    @Before
    public void start() throws Exception {
        StartApp.configure(RuntimeEnvironment.getApplication());
        activity = StartApp.launch(null).get();
    }

    /** Sends one request and returns its reply's error, or null. */
    String send(String type, String fields) throws Exception {
        activity.handleNativeRequest("{\"id\":" + replies.size() + ",\"type\":\"" + type + "\"" + fields + "}", r -> replies.add((String) r));
        JSONObject reply = new JSONObject(replies.get(replies.size() - 1));
        assertEquals(replies.size() - 1, reply.getLong("id"));
        return reply.optString("error", null);
    }

    String chunk(byte[] bytes) {
        return ",\"data\":\"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"";
    }

    String[] exports() {
        return new File(activity.getCacheDir(), "exports").list();
    }

    /** Sends start, two chunks and end; returns the picker intent the app opened. */
    Intent build(String name, String mime, byte[] bytes) throws Exception {
        assertNull(send("download-start", ",\"size\":" + bytes.length + ",\"name\":" + JSONObject.quote(name) + ",\"mime\":\"" + mime + "\""));
        int half = bytes.length / 2;
        assertNull(send("download-chunk", chunk(Arrays.copyOfRange(bytes, 0, half))));
        assertNull(send("download-chunk", chunk(Arrays.copyOfRange(bytes, half, bytes.length))));
        assertNull(send("download-end", ""));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        return picker;
    }

    /** The picker's answer, through the export launcher (request code 2); waits for the copy. */
    void pick(Intent picker, int code, Uri uri) throws Exception {
        shadowOf(activity).receiveResult(picker, code, uri == null ? null : new Intent().setData(uri));
        activity.downloadExporter.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoFilesAreBuiltPickedAndWrittenExactly() throws Exception {
        byte[][] files = {"第一个文件\n".getBytes("UTF-8"), new byte[70000]};
        files[1][69999] = 7;
        String[][] names = {{"notes/a\u0001.md", "text/markdown", "notes_a_.md", "text/markdown"},
                {"x".repeat(20) + "y".repeat(176) + ".bin", "bad mime", "y".repeat(176) + ".bin", "application/octet-stream"}};
        for (int i = 0; i < 2; i++) {
            Intent picker = build(names[i][0], names[i][1], files[i]);
            assertEquals(names[i][2], picker.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(names[i][3], picker.getType());
            Uri uri = Uri.parse("content://docs.example/document/" + i);
            ByteArrayOutputStream saved = new ByteArrayOutputStream();
            shadowOf(activity.getContentResolver()).registerOutputStream(uri, saved);
            pick(picker, Activity.RESULT_OK, uri);
            assertArrayEquals(files[i], saved.toByteArray());
            assertEquals("文件已保存", ShadowToast.getTextOfLatestToast());
            assertEquals(0, exports().length);
        }
    }

    @Test
    public void cancelInThePickerRemovesTheTempFile() throws Exception {
        Intent picker = build("a.txt", "text/plain", new byte[] {1, 2, 3});
        assertEquals(1, exports().length);
        pick(picker, Activity.RESULT_CANCELED, null);
        assertEquals(0, exports().length);
        assertNull(send("download-start", ",\"size\":1"));
    }

    @Test
    public void badTransfersGetTheirErrorReply() throws Exception {
        assertEquals("文件过大，请使用浏览器导出（上限 1 GB）", send("download-start", ",\"size\":1073741825"));
        assertEquals("未知文件操作", send("download-resume", ""));
        assertNull(send("download-start", ",\"size\":4,\"name\":\"a.txt\""));
        assertEquals("请先完成上一个文件的保存", send("download-start", ",\"size\":4"));
        assertNull(send("download-chunk", chunk(new byte[3])));
        assertEquals("文件大小不匹配", send("download-chunk", chunk(new byte[2])));
        assertEquals("文件传输不完整，请重新导出", send("download-end", ""));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(send("download-cancel", ""));
        assertEquals(0, exports().length);
        assertNull(activity.downloadExporter.tempFile);
        assertNull(send("download-start", ",\"size\":0"));
        assertNull(send("download-end", ""));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }
}
