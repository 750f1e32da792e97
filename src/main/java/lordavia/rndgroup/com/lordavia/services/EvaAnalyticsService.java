/*
 * Takes analytics events as JSON strings from start intents, stamps each one with a session number
 * and the network state, and either posts it to the server URL from resources or keeps it in an
 * in-memory queue of JSON strings. When the queue field is empty it is reloaded from a serialized
 * file; when online, the queue is drained and posted as one JSON array. SavingQueueTask hands the
 * queue to Utils.storeLogsToDB when the device is offline or a post fails, but only for an event
 * with action "finish" and label "child_activity", and then kills the process. A successful post
 * of that single event also kills the process. checkNetwork and grabQueueIfPresent run before
 * enrichJson and the send decisions, because those read isOnline and queue.
 */
package lordavia.rndgroup.com.lordavia.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Process;

import lordavia.rndgroup.com.lordavia.R;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;
import lordavia.rndgroup.com.lordavia.tools.DirectoryHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvaAnalyticsService extends Service {

    /**
     * Raw queue of JSON strings; null means nothing is pending, and queues created here hold 1000
     * entries, beyond which add throws and storeToQueue only prints the error.
     */
    public BlockingQueue queue = null;
    String stringJsonEvent;
    JSONObject jsonEvent;
    boolean validJsonEvent;
    OkHttpClient client;
    String serverUrlSingle;
    boolean isOnline;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getExtras() != null){
            if (intent.getExtras().get("stringJsonEvent") != null){
                stringJsonEvent = intent.getStringExtra("stringJsonEvent");
            }
        }

        checkNetwork();
        grabQueueIfPresent();
        // Both the single-event post and the batch post use this URL.
        serverUrlSingle = getResources().getString(R.string.API_PROD);
        validJsonEvent = enrichJson();
        if (validJsonEvent){
            if (queue != null){
                storeToQueue(jsonEvent);
                if (isOnline){
                    // The new event was queued just above, so it is sent in the same batch as the
                    // older ones.
                    new SendingQueueTask().execute(queue);
                }
                else {
                    try {
                        // While offline, only a finishing child_activity event triggers saving;
                        // other events stay in memory, and a missing key throws an exception that
                        // is swallowed.
                        if (jsonEvent.getString("action").equals("finish")
                                && jsonEvent.getString("event_label").equals("child_activity")) {
                            new SavingQueueTask().execute(queue);
                        }
                    }catch (Exception e){}
                }
            }
            else {
                if (isOnline){
                    // Without a queue the event is posted alone; the failure callback creates a
                    // queue if one is needed.
                    sendSingleEvent(jsonEvent);
                }
                else {
                    queue = new ArrayBlockingQueue<String>(1000);
                    storeToQueue(jsonEvent);
                    try {
                        if (jsonEvent.getString("action").equals("finish") && jsonEvent.getString("event_label").equals("child_activity")){
                            new SavingQueueTask().execute(queue);
                        }
                    }catch (Exception e){}
                }
            }
        }
        else if (isOnline && queue != null){
            new SendingQueueTask().execute(queue);
        }

        // START_NOT_STICKY: the system does not recreate the service after it is killed.
        return START_NOT_STICKY;

    }

    /**
     * Called after a batch post succeeds, clearing both the stored logs and the in-memory queue.
     */
    public void deleteSavedQueue(){
        Utils.deleteLogs((AnalyticsApplication) getApplication());
        queue = null;
    }

    public void dropQueue(){
        queue = null;
    }

    private void grabQueueIfPresent(){
        if (queue == null){
            // The file holds a Java-serialized queue; any read or cast failure is printed and
            // leaves the queue null.
            File in = new File(DirectoryHelper.getDirectoryChild((AnalyticsApplication)getApplication(), "logs") + "/logs.txt");
            if (in.exists()){
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(in);
                    ObjectInputStream oin = new ObjectInputStream(fis);
                    queue = (BlockingQueue) oin.readObject();
                    oin.close();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    private void storeToQueue(JSONObject json){
        try {
            queue.add(json.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private boolean enrichJson(){
        boolean result = false;
        if (stringJsonEvent != null){
            try {
                jsonEvent = new JSONObject(stringJsonEvent);
                int currentSessionNum = Integer.parseInt((String) ((AnalyticsApplication)getApplication()).settingsDAO.getSettingsValue("session_id"));
                // SPLASH_CREATE begins a new session: if the stored id is 4, it is saved as 5 and
                // this event is stamped with 5.
                if (jsonEvent.has("event_label") && jsonEvent.getString("event_label").equals("SPLASH_CREATE")){
                    currentSessionNum++;
                    ((AnalyticsApplication)getApplication()).settingsDAO.updateSetting("session_id", String.valueOf(currentSessionNum));
                }
                jsonEvent.put("session_id",currentSessionNum);
                // Records whether the device was online when this start command ran.
                jsonEvent.put("device_network", isOnline);
                result = true;
            } catch (JSONException e) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The client is created lazily and kept; enqueue runs the call asynchronously, and the
     * callbacks run off the main thread.
     */
    public void sendSingleEvent(final JSONObject json){

        if (client == null) {
            client = new OkHttpClient();
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");

        RequestBody body = RequestBody.create(JSON, json.toString());

        Request request = new Request.Builder()
                .url(serverUrlSingle)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed post keeps the event in a queue so a later start command can send it.
                if (queue == null){queue = new ArrayBlockingQueue(1000);}
                storeToQueue(json);
                try {
                if (json.getString("action").equals("finish") && json.getString("event_label").equals("child_activity")){
                    new SavingQueueTask().execute(queue);
                }
            }catch (Exception e1) {}
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (json.getString("action").equals("finish") && json.getString("event_label").equals("child_activity")){
                        if (response.isSuccessful()) {
                            // Once the server accepts a finishing child_activity event, the
                            // process ends.
                            Process.killProcess(Process.myPid());
                        }
                    }
                }catch (Exception e) {}
                // Closing the response releases its connection.
                response.close();
            }
        });
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        System.out.println("ANALYTICS ON TASK REMOVED");

        // Sends a broadcast with this action, then ends the process.
        sendBroadcast(new Intent("YouWillNeverKillMe"));
        Process.killProcess(Process.myPid());
    }

    private void checkNetwork(){
        ConnectivityManager con = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = con.getActiveNetworkInfo();
        // True only when there is an active network and it reports connected.
        isOnline = !(net == null || !net.isConnected());
    }

    private class SendingQueueTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            JSONArray jsonArray = null;

            try {
                BlockingQueue queue = (BlockingQueue) params[0];
                boolean stop = false;
                jsonArray = new JSONArray();
                while (!stop) {
                    String stJson = (String) queue.poll();
                    if (stJson != null) {
                        JSONObject json = new JSONObject(stJson);
                        jsonArray.put(json);
                    } else {
                        stop = true;
                    }
                }
            } catch (Exception e) {
                jsonArray = null;
            }

            return jsonArray;
        }

        @Override
        protected void onPostExecute(final Object s) {

            // An empty array means there was nothing to send, so no request is made.
            if (s != null && ((JSONArray)s).length() != 0) {
                if (client == null) {
                    client = new OkHttpClient();
                }

                MediaType JSON = MediaType.parse("application/json; charset=utf-8");

                RequestBody body = RequestBody.create(JSON, s.toString());

                Request request = new Request.Builder()
                        .url(serverUrlSingle)
                        .post(body)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // The drained batch goes back into the queue before it may be saved.
                        for (int i = 0; i < ((JSONArray) s).length(); i++) {
                            storeToQueue(((JSONArray) s).optJSONObject(i));
                        }
                        try {
                            // The decision to save rests on the current jsonEvent field, not on
                            // the events in the failed batch.
                            if (jsonEvent.getString("action").equals("finish") && jsonEvent.getString("event_label").equals("child_activity")) {
                                new SavingQueueTask().execute(queue);
                            }
                        }catch (Exception e1) {}
                        }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            // Saved logs are deleted only after the server accepts the batch.
                            deleteSavedQueue();
                        }
                        response.close();
                    }
                });
            }
        }
    }

    private class SavingQueueTask extends AsyncTask {

        /**
         * The queue is dropped from memory only after storeLogsToDB reports success.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            try {
                BlockingQueue queue = (BlockingQueue) params[0];
                // Up to three attempts to persist the queue
                int i = 3;
                while (i > 0) {
                    if (Utils.storeLogsToDB((AnalyticsApplication) getApplication(), queue)) {
                        dropQueue();
                        // Setting i to 0 ends the loop after the first success.
                        i = 0;
                    } else {
                        i--;
                    }
                }
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Object s) {
            // The process ends whether or not saving succeeded.
            Process.killProcess(Process.myPid());
        }
    }
}
