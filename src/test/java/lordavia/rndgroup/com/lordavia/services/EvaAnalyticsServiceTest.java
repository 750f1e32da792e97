/*
 * Drives EvaAnalyticsService under Robolectric against a real local HTTP server that records every
 * POST body sent to /events. Each test queues events through AnalyticsApplication. It then replays
 * the service starts the application asked for with deliverEvents and polls with await for what
 * reached the server. The cases cover one online event and the fields stamped on it, and events
 * kept on disk while the network is absent. They also cover a stored queue sent as one JSON array
 * ahead of the new event, a batch kept in the service queue when the server is down, and an extra
 * that is not JSON.
 */
package lordavia.rndgroup.com.lordavia.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Process;

import com.sun.net.httpserver.HttpServer;

import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;
import lordavia.rndgroup.com.lordavia.tools.DirectoryHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events handed to EvaAnalyticsService by the application reach the collector behind API_PROD. */
@RunWith(RobolectricTestRunner.class)
public class EvaAnalyticsServiceTest {

    /**
     * Filled on the server's handler thread and drained by await; a blocking queue lets the test
     * thread wait with a timeout instead of sleeping blindly.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private HttpServer collector;
    private AnalyticsApplication app;
    private ServiceController<EvaAnalyticsService> service;

    @Before
    public void setUp() throws Exception {
        collector = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        collector.createContext("/events", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends no response body, so the exchange can be closed at once.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        collector.start();
        app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        // Only create() runs here; onStartCommand is reached later through deliverEvents, once per
        // start the app requested.
        service = Robolectric.buildService(EvaAnalyticsService.class).create();
    }

    @After
    public void tearDown() {
        collector.stop(0);
    }

    /** Runs the service for every start the app has asked for, as the system would. */
    private void deliverEvents() {
        Intent started;
        // Each getNextStartedService call removes the intent it returns, so the loop ends once the
        // app's requests are used up; every one is delivered with flags 0 and startId 1.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(started).startCommand(0, 1);
        }
    }

    /**
     * Waits up to about 5 seconds (100 rounds of 50 ms) for one body, running main-looper tasks
     * between polls so work the service posted there can go on; returns null when nothing arrived,
     * which the last test relies on.
     */
    private String await() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String body = received.poll(50, TimeUnit.MILLISECONDS);
            if (body != null) return body;
        }
        return null;
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the test that calls this expects nothing to be posted at all.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private File logs() {
        // The serialized pending queue: the offline test reads it back and the batch test waits
        // for it to be deleted.
        return new File(DirectoryHelper.getDirectoryChild(app, "logs") + "/logs.txt");
    }

    @Test
    public void onlineEventArrivesStampedAndSessionCountsUp() throws Exception {
        // The first event goes out alone as a JSON object; with no location stored yet,
        // gps_available is false and no lat key is present.
        app.sendEnterScreen("SPLASH_CREATE");
        deliverEvents();
        JSONObject first = new JSONObject(await());
        assertEquals("SPLASH_CREATE", first.getString("event_label"));
        assertEquals("gp_kidix", first.getString("app"));
        assertEquals(AnalyticsApplication.deviceModel, first.getString("device_model"));
        assertTrue(first.getBoolean("device_network"));
        assertFalse(first.getBoolean("gps_available"));
        assertFalse(first.has("lat"));

        // Location is read from the settings store when an event is built, so values written here
        // appear on the next event.
        app.settingsDAO.updateSetting("gps_available", "true");
        app.settingsDAO.updateSetting("lat", "55.75");
        app.settingsDAO.updateSetting("lon", "37.61");
        app.sendEnterScreen("SPLASH_CREATE");
        deliverEvents();
        JSONObject second = new JSONObject(await());
        // session_id is counted per sent event, so the second one carries exactly one more than
        // the first.
        assertEquals(first.getInt("session_id") + 1, second.getInt("session_id"));
        assertEquals("55.75", second.getString("lat"));
        assertEquals("37.61", second.getString("lon"));
    }

    @Test
    public void offlineEventsAreQueuedAndStoredWithChildActivityFinish() throws Exception {
        goOffline();
        app.sendEvent("user_event", "press_btn", "done");
        app.sendEvent("app_event", "finish", "child_activity");
        deliverEvents();
        // Sending the child_activity finish event ends with the process killed; the loop sleeps
        // and idles the main looper up to 100 times (about 2 s) waiting for it.
        for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(received.poll());

        // The file holds a Java-serialized BlockingQueue of JSON strings in the order the events
        // were sent.
        BlockingQueue<String> stored = (BlockingQueue<String>) new java.io.ObjectInputStream(
                new java.io.FileInputStream(logs())).readObject();
        assertEquals(2, stored.size());
        assertEquals("done", new JSONObject(stored.poll()).getString("event_label"));
        assertEquals("child_activity", new JSONObject(stored.poll()).getString("event_label"));
    }

    @Test
    public void storedQueueIsPostedAsOneBatchAndThenDeleted() throws Exception {
        // Seeds the logs file through Utils.storeLogsToDB as if an earlier offline run had left
        // two events behind.
        BlockingQueue<String> queue = new ArrayBlockingQueue<>(1000);
        queue.add(new JSONObject().put("event_label", "saved_1").toString());
        queue.add(new JSONObject().put("event_label", "saved_2").toString());
        assertTrue(Utils.storeLogsToDB(app, queue));

        app.sendEvent("app_event", "app_start", "online_again");
        deliverEvents();
        // Stored events and the new one go out together as one JSON array, stored ones first:
        // saved_1, saved_2, then online_again at index 2.
        JSONArray batch = new JSONArray(await());
        assertEquals(3, batch.length());
        assertEquals("saved_1", batch.getJSONObject(0).getString("event_label"));
        assertEquals("online_again", batch.getJSONObject(2).getString("event_label"));
        // The file may disappear only after the post returns, so the test waits up to about 2 s
        // for it to go.
        for (int i = 0; i < 100 && logs().exists(); i++) Thread.sleep(20);
        assertFalse(logs().exists());
    }

    @Test
    public void batchThatCannotBeSentStaysQueued() throws Exception {
        BlockingQueue<String> queue = new ArrayBlockingQueue<>(1000);
        queue.add(new JSONObject().put("event_label", "saved_1").toString());
        assertTrue(Utils.storeLogsToDB(app, queue));
        // Stopping the collector makes the post fail; the inline executor runs the AsyncTask's
        // background part on the calling thread.
        collector.stop(0);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());

        app.sendEvent("app_event", "app_start", "still_offline");
        deliverEvents();
        // Right after delivery the events are out of the queue; the failed batch comes back only
        // once the main looper runs the task's completion, which the loop below waits for.
        assertEquals(0, service.get().queue.size());
        for (int i = 0; i < 100 && service.get().queue.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, service.get().queue.size());
        // After re-queuing, the stored event is still at the head.
        assertEquals("saved_1", new JSONObject((String) service.get().queue.peek()).getString("event_label"));
    }

    @Test
    public void eventThatIsNotJsonIsDropped() throws Exception {
        // Goes straight to the service, past the app, with an extra that does not parse as JSON.
        service.withIntent(new Intent(app, EvaAnalyticsService.class)
                .putExtra("stringJsonEvent", "not json {")).startCommand(0, 1);
        assertNull(await());
        // The queue field stays null: the bad event neither reached the server nor caused a queue
        // to be created.
        assertNull(service.get().queue);
    }
}
