package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.PageStandIn;
import stubs.StartApp;

/**
 * The WebView support library under Robolectric, whose WebView has none of its features: the
 * app takes each fallback without throwing.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewSupportTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    PageStandIn page;

    @Before
    public void start() throws Exception {
        StartApp.configure(RuntimeEnvironment.getApplication());
        controller = StartApp.launch(null);
        activity = controller.get();
        page = new PageStandIn(activity.webView, System.out);
        page.open();
    }

    @Test
    public void savedStateKeepsTheWebViewStateUpTo256KiB() {
        // The renderer's part: the visited page enters the WebView's history.
        PageStandIn.RecordingWebView web = PageStandIn.recorder(activity.webView);
        web.pushEntryToHistory(activity.webView.getUrl());
        Bundle small = new Bundle();
        controller.saveInstanceState(small);
        assertEquals(List.of(activity.webView.getUrl()), small.getStringArrayList("ShadowWebView.History"));
        // A history entry of 140,000 chars takes 280,000 bytes in a Parcel.
        web.pushEntryToHistory("https://web.nimbus.example/beta/index.html#" + "x".repeat(140_000));
        Bundle large = new Bundle();
        controller.saveInstanceState(large);
        assertFalse(large.containsKey("ShadowWebView.History"));
        assertTrue(large.containsKey("android:viewHierarchyState"));
    }
}
