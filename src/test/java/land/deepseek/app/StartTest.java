/*
 * Runs the app through StartApp.start, replaying stubs/example.messages into a PageStandIn. It
 * then checks three things: the beta index page was loaded, the page reported ready with no
 * pending reset, and each of the four reply channels answered while LandApp never did.
 */
package land.deepseek.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PageStandIn;
import stubs.StartApp;

/** The README's start: the app runs from its launcher intent and answers the example page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsLoadsThePageAndAnswersEachChannel() throws Exception {
        StartApp.Run run = StartApp.start(Paths.get("stubs/example.messages"), null, System.out);
        assertTrue(PageStandIn.recorder(run.activity.webView).loaded.contains("https://web.nimbus.example/beta/index.html"));
        assertTrue(run.activity.pageReady);
        assertNull(run.activity.pendingReset);
        for (String channel : new String[] {"LandNative", "LandNotify", "LandHistory", "LandPhone"}) {
            assertTrue(channel, run.page.replies.stream().anyMatch(r -> r.contains("\"channel\":\"" + channel + "\"")));
        }
        // LandApp messages such as page-ready are acted on without any reply, so none may appear.
        assertFalse(run.page.replies.stream().anyMatch(r -> r.contains("\"channel\":\"LandApp\"")));
    }
}
