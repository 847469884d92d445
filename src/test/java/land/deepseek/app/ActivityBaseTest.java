/*
 * Each test launches MainActivity under Robolectric, binds a PageStandIn to its WebView so page
 * messages can be posted and native replies read, and then takes the recorder that logs each
 * evaluated script with its result callback. The tests drive the activity either directly (back
 * press, inset dispatch, configuration change) or through the page's LandNative channel. They then
 * assert on the window, the root layout and what was sent back to the page.
 */
package land.deepseek.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.view.WindowInsets;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import stubs.PageStandIn;
import stubs.StartApp;

/** The activity base: back press, edge-to-edge insets and the theme. */
@RunWith(RobolectricTestRunner.class)
public class ActivityBaseTest {
    /**
     * Kept beside the activity so a test can push a configuration change through the lifecycle.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    PageStandIn page;
    /**
     * Script and callback log of the WebView; tests read its newest entry with last() or compare
     * sizes taken before and after an action.
     */
    PageStandIn.RecordingWebView web;

    @Before
    public void start() throws Exception {
        StartApp.configure(RuntimeEnvironment.getApplication());
        controller = StartApp.launch(null);
        activity = controller.get();
        page = new PageStandIn(activity.webView, System.out);
        page.open();
        web = PageStandIn.recorder(activity.webView);
    }

    @Test
    public void backPressAsksThePageAndMovesTheTaskBackUnlessItAnswersTrue() {
        ShadowActivity shadow = shadowOf(activity);
        // Back is answered asynchronously: the activity evaluates a script and waits for its
        // callback, so the test feeds "true" to the latest callback and expects the task to stay
        // in front.
        activity.onBackPressed();
        assertTrue(last(web.scripts).contains("window.__landHandleBack()===true"));
        last(web.callbacks).onReceiveValue("true");
        assertFalse(shadow.isTaskMovedToBack());
        activity.onBackPressed();
        // A "false" answer from the page lets the activity move the task to the back.
        last(web.callbacks).onReceiveValue("false");
        assertTrue(shadow.isTaskMovedToBack());
        // Off the chat app the page is not asked.
        ReflectionHelpers.setField(shadow, "isTaskMovedToBack", false);
        // On another host back skips the page entirely: the script count is unchanged and the task
        // is moved back at once.
        activity.webView.loadUrl("https://chat.example/beta/index.html");
        int scripts = web.scripts.size();
        activity.onBackPressed();
        assertEquals(scripts, web.scripts.size());
        assertTrue(shadow.isTaskMovedToBack());
    }

    @Test
    public void windowIsEdgeToEdgeAndTheRootIsPaddedByTheBars() {
        // Edge-to-edge means the decor view does not fit system windows and the status bar is
        // transparent.
        assertFalse(activity.getWindow().decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 48, 0, 0))
                .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 30, 96))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 700)).build();
        // Status bar 48 on top, navigation bar 30 right and 96 bottom, keyboard 700 bottom.
        WindowInsets left = activity.rootLayout.dispatchApplyWindowInsets(insets);
        // Expected padding is left 0, top 48, right 30, and bottom 700, which is the keyboard's
        // height rather than the navigation bar's 96.
        assertEquals(List.of(0, 48, 30, 700), List.of(activity.rootLayout.getPaddingLeft(), activity.rootLayout.getPaddingTop(),
                activity.rootLayout.getPaddingRight(), activity.rootLayout.getPaddingBottom()));
        // Consumed insets leave nothing for child views to pad again.
        assertTrue(left.isConsumed());
    }

    @Test
    public void themeRequestAppliesBackgroundAndBarColours() throws Exception {
        // A dark request carrying its own colour should paint that colour and clear both light-bar
        // flags.
        theme("{\"id\":1,\"type\":\"theme\",\"preference\":\"dark\",\"dark\":true,\"color\":\"rgb(20, 30, 40)\"}");
        assertColours(Color.rgb(20, 30, 40), 0);
        // The native reply is nested as an escaped JSON string, so the id shows up with escaped
        // quotes.
        assertTrue(page.replies.get(0).contains("\\\"id\\\":1"));
        theme("{\"id\":2,\"type\":\"theme\",\"preference\":\"light\",\"dark\":false}");
        // Light preference with no colour falls back to white with both light-bar flags set.
        assertColours(Color.WHITE, 8 | 16);
        // Following a light system, a stale dark flag from the page changes nothing.
        theme("{\"id\":3,\"type\":\"theme\",\"preference\":\"system\",\"dark\":true}");
        assertColours(Color.WHITE, 8 | 16);
    }

    @Test
    public void nightModeChangeReachesThePage() {
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        // Clears the night bits and sets YES: for example, a uiMode whose night field is NO (0x10)
        // masks to 0 under 0x30, then ORs in 0x20.
        night.uiMode = night.uiMode & ~Configuration.UI_MODE_NIGHT_MASK | Configuration.UI_MODE_NIGHT_YES;
        int scripts = web.scripts.size();
        controller.configurationChange(night);
        // Only scripts evaluated after the snapshot count, so the initial page setup cannot
        // satisfy the check.
        assertTrue(web.scripts.subList(scripts, web.scripts.size()).stream().anyMatch(s -> s.contains("var dark=true;if(typeof window.__landApplySystemTheme==='function')")));
        // With no colour from the page, the dark system theme uses this fixed background.
        assertColours(Color.parseColor("#151517"), 0);
    }

    private void theme(String json) throws Exception {
        page.post("LandNative", json);
    }

    /**
     * Root layout and decor view must agree, and only the light status bar (8) and light
     * navigation bar (16) appearance bits are compared.
     */
    private void assertColours(int background, int lightBars) {
        assertEquals(background, ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
        assertEquals(background, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(lightBars, activity.getWindow().getInsetsController().getSystemBarsAppearance() & (8 | 16));
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, which fails the test when nothing was
     * recorded.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
