/*
 * Exercises the kill switch client against the local server as a caller does: query runs the
 * client on its own thread and returns either the response or the integer error code. The cases
 * are a 404 cached as ok, with a second query making no new request, and a kill without buttons
 * rejected as bad data. Alert and abort alerts must run the completion on a button tap. A url
 * button starts a view intent and runs the completion five seconds later, and a kill button runs
 * the completion and then exits with status 0. The server's response stays set until replaced, so
 * each case sets its own.
 */
package com.zalnolin.fmslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvirex.dmp.DMPStart;
import com.syvirex.dmp.ui.DMPMainActivity;
import com.zalnolin.fmslib.ui.FMSKillSwitchClient;
import com.zalnolin.fmslib.ui.FMSKillSwitchCompletion;
import com.zalnolin.fmslib.ui.FMSKillSwitchResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The kill switch as the library's caller uses it: a query (off the main thread) against the web service,
 * then the response's alert, whose buttons do what the action says.
 */
@RunWith(RobolectricTestRunner.class)
public class FMSKillSwitchTest {

    @BeforeClass
    public static void startServer() throws Exception {
        DMPStart.startServer();
    }

    @AfterClass
    public static void stopServer() {
        DMPStart.stopServer();
    }

    @Test
    public void queryCachesA404AsOkAndEachActionShowsItsAlert() throws Exception {
        DMPMainActivity activity = DMPStart.launch();

        // No kill switch for this version: a 404, remembered as ok for the cache lifetime.
        assertEquals(FMSKillSwitchClient.notFound, query("dha-404"));
        // The same key again: the answer comes from the cache as an ok response, so the server
        // count below stays at one.
        Object cached = query("dha-404");
        assertEquals(FMSKillSwitchResponse.ok, ((FMSKillSwitchResponse) cached).action());
        // Counts exact matches of the request line, which carries key, version and platform as
        // query parameters.
        assertEquals(1, count("GET /miscellaneous/1/killswitch?key=dha-404&version=4.1&platform=android"));

        // A kill action without buttons would leave the user no way out: rejected as bad data.
        DMPStart.server.setKillSwitchResponse(json("{'action':'kill','title':'Stop'}"));
        // Each case uses a new key, so no earlier cached answer is returned.
        assertEquals(FMSKillSwitchClient.badData, query("dha-nobuttons"));

        // alert and abort show their title, message and buttons; a button runs the caller's completion.
        for (String action : new String[]{"alert", "abort"}) {
            // Title, message and button label carry the action's name, so each round's screen
            // texts differ from the last.
            DMPStart.server.setKillSwitchResponse(json("{'action':'" + action + "','title':'Title " + action
                    + "','message':'Message " + action + "','buttons':[{'label':'Later " + action + "','type':'cancel'}]}"));
            FMSKillSwitchResponse response = (FMSKillSwitchResponse) query("dha-" + action);
            assertEquals(action, FMSKillSwitchResponse.actionToString(response.action()));
            // Counts completion calls; exactly one must happen per tap.
            AtomicInteger completions = new AtomicInteger();
            response.alert(activity, completions::incrementAndGet).show();
            DMPStart.settle();
            String screen = DMPStart.screen();
            assertTrue(screen, screen.contains("Title " + action) && screen.contains("Message " + action));
            DMPStart.perform(activity, "Later " + action);
            DMPStart.settle();
            assertEquals(1, completions.get());
            // The alert has closed after the tap.
            assertFalse(DMPStart.screen().contains("Message " + action));
        }

        // A url button opens its page; the tap returns at once and the completion follows five seconds later.
        DMPStart.server.setKillSwitchResponse(json("{'action':'alert','title':'Update','message':'A new version is out.',"
                + "'buttons':[{'label':'Get it','type':'url','url':'https://example.org/dmp'}]}"));
        AtomicInteger opened = new AtomicInteger();
        ((FMSKillSwitchResponse) query("dha-url")).alert(activity, opened::incrementAndGet).show();
        DMPStart.settle();
        DMPStart.perform(activity, "Get it");
        // The tap started an activity whose data is the button's url.
        assertEquals(Uri.parse("https://example.org/dmp"),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        // The main looper has not moved on yet, so the delayed completion has not run.
        assertEquals(0, opened.get());
        // Advancing the main looper by five seconds runs the delayed completion.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(1, opened.get());

        // kill: the button runs the completion, then the process exits.
        DMPStart.server.setKillSwitchResponse(json("{'action':'kill','title':'Unsupported','message':'This version"
                + " can no longer be used.','buttons':[{'label':'Quit','type':'cancel'}]}"));
        FMSKillSwitchResponse kill = (FMSKillSwitchResponse) query("dha-kill");
        AtomicInteger completions = new AtomicInteger();
        kill.alert(activity, completions::incrementAndGet).show();
        DMPStart.settle();
        assertTrue(DMPStart.screen().contains("This version can no longer be used."));
        // Kept so the finally block puts it back whether or not the exit is caught.
        SecurityManager previous = System.getSecurityManager();
        // Allows every permission but turns an exit into an exception carrying the status, so the
        // exit cannot end the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            DMPStart.perform(activity, "Quit");
            // Reached only if the tap returned without calling exit.
            fail("The kill action did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // The counter is one after the exception, so the completion ran before the exit.
        assertEquals(1, completions.get());
    }

    /** The caller's query: off the main thread, since the client blocks on the network. */
    private static Object query(String key) throws InterruptedException {
        // Each call builds a new client, so the cached 404 answer must be seen by a second client.
        FMSKillSwitchClient client = new FMSKillSwitchClient(null, key, "4.1", null);
        // One-element array so the callbacks, run on the worker thread, can store the outcome;
        // join makes the stored value visible to the caller.
        Object[] outcome = new Object[1];
        Thread thread = new Thread(() -> client.query(key, new FMSKillSwitchCompletion() {
            @Override
            public void result(Object identifier, FMSKillSwitchResponse response) {
                outcome[0] = response;
            }

            @Override
            public void error(Object identifier, int error) {
                outcome[0] = error;
            }
        }));
        thread.start();
        thread.join();
        // Read after join, so only a callback made before the thread ended is seen; otherwise null
        // is returned.
        return outcome[0];
    }

    private static JsonObject json(String text) {
        // Single quotes keep the JSON literals readable in Java strings; they are swapped for
        // double quotes before parsing, so texts here cannot contain an apostrophe.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    private static int count(String request) {
        // Counts recorded requests equal to the given line exactly; zero if there are none.
        int count = 0;
        for (String sent : DMPStart.server.requests()) {
            if (sent.equals(request)) {
                count++;
            }
        }
        return count;
    }
}
