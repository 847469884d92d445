/*
 * The start: runs the app in Robolectric, its host here. It starts the stub server, points the
 * app's settings at it (as a user would before starting the app), starts the app as Android
 * does (LandApplication, then the activity that the manifest's launcher intent names), lets
 * PageStandIn play the chat page, and posts the messages of a file, one per line: a channel name,
 * a tab, the JSON. Run it with
 *   mvn -B -q test -Dtest=StartApp -Dstart.messages=stubs/example.messages
 * optionally with -Dstart.route=KIND:ID to start from a notification route.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.core.CrashHandler;
import app.core.DiagnosticLogger;
import app.core.TaskState;
import app.core.ThemeUtils;
import app.core.WebViewProxy;
import land.deepseek.app.BackgroundTaskService;
import land.deepseek.app.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static StubServer server;

    /** The stub server over stubs/data, started once per JVM; the JVM trusts its certificate. */
    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(Paths.get(System.getProperty("stubs.data", "stubs/data")));
            server.trustInThisJvm();
        }
        return server;
    }

    /**
     * Points the app's server settings at the stub server and runs the app's start again with
     * them, as a new process would: the process-wide state starts empty.
     */
    public static void configure(Application app) throws Exception {
        StubServer stub = server();
        ThemeUtils.getPreferences(app).edit()
                .putString("doh_urls", stub.base() + "/dns-query")
                .putString("static_host_address", "127.0.0.1")
                .putString("telemetry_url", stub.base() + "/beta/api/telemetry")
                .putString("telemetry_dsn", "https://stubkey01@127.0.0.1:" + stub.port() + "/glitchtip/2")
                .putString("update-base", stub.base())
                .putString("official_origin", stub.base())
                .commit();
        synchronized (WebViewProxy.lock) {
            if (WebViewProxy.proxyServer != null) WebViewProxy.proxyServer.close();
            WebViewProxy.proxyServer = null;
            WebViewProxy.appContext = null;
            WebViewProxy.pendingTasks.clear();
            WebViewProxy.initScheduled = WebViewProxy.initPending = WebViewProxy.initDone = false;
            WebViewProxy.systemProxyInUse = WebViewProxy.overrideApplied = WebViewProxy.callbackRegistered = false;
            WebViewProxy.activeNetwork = null;
        }
        BackgroundTaskService.activityBridge = null;
        BackgroundTaskService.activeService = null;
        BackgroundTaskService.taskState = TaskState.EMPTY;
        DiagnosticLogger.instance = null;
        // The host already ran the app's start: put back the handler that its crash handler hands
        // on to, so that this start installs the only one.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler crashes) {
            Thread.setDefaultUncaughtExceptionHandler(crashes.telemetry.previousHandler);
        }
        app.onCreate();
    }

    /** Starts the activity that the manifest's launcher intent names, with the given extras. */
    public static ActivityController<MainActivity> launch(Intent extras) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) intent.putExtras(extras);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The start page waits for the local proxy, which starts on its own thread.
        MainActivity activity = controller.get();
        for (int i = 0; i < 1000 && activity.webView != null && activity.webView.getUrl() == null; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    /** A started app: the activity and the page stand-in in its WebView. */
    public static final class Run {
        public final MainActivity activity;
        public final PageStandIn page;

        Run(MainActivity activity, PageStandIn page) {
            this.activity = activity;
            this.page = page;
        }
    }

    /** Starts the app with the stub server, opens the page and posts the file's messages. */
    public static Run start(Path messages, Intent extras, PrintStream out) throws Exception {
        configure(RuntimeEnvironment.getApplication());
        MainActivity activity = launch(extras).get();
        PageStandIn page = new PageStandIn(activity.webView, out);
        page.open();
        for (String line : Files.readAllLines(messages)) {
            int tab = line.indexOf('\t');
            if (line.isBlank() || line.startsWith("#") || tab < 0) continue;
            int before = page.replies.size();
            page.post(line.substring(0, tab).trim(), line.substring(tab + 1).trim());
            // Work on the app's background threads (history reads, checks) answers on the main looper.
            for (int i = 0; i < 15 && page.replies.size() == before; i++) {
                Thread.sleep(100);
                page.idle();
            }
        }
        return new Run(activity, page);
    }

    @Test
    public void run() throws Exception {
        Intent extras = new Intent();
        String route = System.getProperty("start.route", "");
        if (route.contains(":")) {
            extras.putExtra("land.deepseek.extra.ROUTE_KIND", route.substring(0, route.indexOf(':')));
            extras.putExtra("land.deepseek.extra.ROUTE_ID", route.substring(route.indexOf(':') + 1));
        }
        Run run = start(Paths.get(System.getProperty("start.messages", "stubs/example.messages")), extras, System.out);
        Thread.sleep(500);
        run.page.idle();
    }
}
