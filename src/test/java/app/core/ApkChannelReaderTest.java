/*
 * Tests reading an invite code from an APK signing block. Helpers build a tiny zip in memory and
 * splice a hand-made signing block in before its central directory. The tests check the extracted
 * value, the empty result for refused input, and that the start URL carries the invite at launch
 * but not when rebuilt after the page opens.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import land.deepseek.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PageStandIn;
import stubs.StartApp;

@RunWith(RobolectricTestRunner.class)
public class ApkChannelReaderTest {

    /** A small zip with one entry and no APK signing block. */
    static byte[] plainZip() throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.write(new byte[] {1, 2, 3});
            zip.closeEntry();
        }
        return zipBytes.toByteArray();
    }

    /** Writes a small zip with an APK signing block whose invite pair holds the value. */
    static File apkWithInvite(String value) throws Exception {
        byte[] zipped = plainZip();
        // ZipOutputStream writes no archive comment, so the end-of-central-directory record is the
        // last 22 bytes, with the central directory's offset 16 bytes into it.
        int eocd = zipped.length - 22;
        ByteBuffer end = ByteBuffer.wrap(zipped).order(ByteOrder.LITTLE_ENDIAN);
        int cdOffset = end.getInt(eocd + 16);

        byte[] other = {9, 9, 9, 9};
        byte[] invite = value.getBytes(StandardCharsets.UTF_8);
        // Each pair is an 8-byte length, a 4-byte id and the value; for "U0123456789AB" this gives
        // 16 + 25 = 41 bytes.
        int pairs = (8 + 4 + other.length) + (8 + 4 + invite.length);
        // The size field counts everything after itself: the pairs, the trailing 8-byte size copy
        // and the 16-byte magic, so 41 + 24 = 65. The buffer adds the leading size field, for 73
        // bytes.
        long blockSize = pairs + 24;
        ByteBuffer block = ByteBuffer.allocate((int) blockSize + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(blockSize);
        // A pair's length counts its id as well as its value, hence 4 + length; this filler pair
        // comes before the invite pair, so the invite is not the first pair in the block.
        block.putLong(4 + other.length).putInt(0x7109871a).put(other);
        block.putLong(4 + invite.length).putInt(1146309705).put(invite);
        block.putLong(blockSize).put(ApkChannelReader.APK_SIG_MAGIC);

        ByteArrayOutputStream apk = new ByteArrayOutputStream();
        // The block goes between the last entry and the central directory, where the APK format
        // places the signing block.
        apk.write(zipped, 0, cdOffset);
        apk.write(block.array());
        apk.write(zipped, cdOffset, zipped.length - cdOffset);
        byte[] out = apk.toByteArray();
        // Everything after the insertion has moved by the block's length, so the record's offset
        // field is rewritten to point at the new central-directory start.
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(out.length - 22 + 16, cdOffset + block.capacity());
        File file = File.createTempFile("invite", ".apk");
        Files.write(file.toPath(), out);
        return file;
    }

    @Test
    public void readsTheInviteFromTheSigningBlock() throws Exception {
        assertEquals("U0123456789AB", ApkChannelReader.readChannelId(apkWithInvite("U0123456789AB")));
        // A token wrapped in a JSON object with an invite field, with spaces around it, yields the
        // bare token.
        assertEquals("UABCDEF012345", ApkChannelReader.readChannelId(apkWithInvite(" {\"invite\": \"UABCDEF012345\"} ")));
    }

    @Test
    public void refusesAWrongCaseTokenAndAPlainZip() throws Exception {
        // Both a lower-case token and a zip without a signing block give the empty string, not
        // null.
        assertEquals("", ApkChannelReader.readChannelId(apkWithInvite("u0123456789ab")));
        File plain = File.createTempFile("plain", ".zip");
        Files.write(plain.toPath(), plainZip());
        assertEquals("", ApkChannelReader.readChannelId(plain));
    }

    @Test
    public void theStartUrlCarriesTheApkInviteReadOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartApp.configure(app);
        // The invite APK is set as the app's source path before launch, so the first start URL is
        // built from it.
        app.getApplicationInfo().sourceDir = apkWithInvite("U0123456789AB").getPath();
        MainActivity activity = StartApp.launch(null).get();
        assertTrue(Uri.decode(activity.webView.getUrl()).contains("/beta/index.html?invite=U0123456789AB"));
        new PageStandIn(activity.webView, System.out).open();
        app.getApplicationInfo().sourceDir = apkWithInvite("UABCDEF012345").getPath();
        // Once the page has opened, a rebuilt start URL has no invite, even though the new APK
        // holds a different one.
        assertFalse(activity.buildStartUrl().contains("invite="));
    }
}
