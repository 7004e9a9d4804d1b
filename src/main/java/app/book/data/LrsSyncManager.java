/*
 * Keeps two outgoing queues in the local BookDatabaseHelper store, learning-record statements and
 * quiz attempts, and drains them on background threads. recordStatement saves a row and then
 * starts both syncs, and attach supplies the Context that the sends and resource flags need. Each
 * sync reads its queued rows and stops as soon as the device is offline. A row is deleted only
 * after its send succeeds, so failed rows stay for the next run. The remote sync folds requests
 * that arrive while it runs into one more pass, tracked by pendingSync under the object's lock.
 */
package app.book.data;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.URLConnectionInstrumentation;
import com.tordenex.main.OpenPageApplication;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.cambridge.he.spiral.R;
import org.json.JSONException;
import org.json.JSONObject;

import config.ServerConfig;
import events.DataEvent;
import app.core.BasePresenter;
import app.book.reader.ConnectivityReceiver;
import app.storage.BookDatabaseHelper;
import app.webservice.WebServiceClient;

@Instrumented
public class LrsSyncManager extends BasePresenter implements Observer {
    /**
     * Set in initialize; every flush reads and deletes rows through it.
     */
    BookDatabaseHelper statementStore;
    private Context context;
    private Thread localSyncThread;
    private String endpointUrl="";
    /**
     * null or finished when no remote sync is running; guarded by this object's monitor.
     */
    private Thread remoteSyncThread;
    /**
     * Set when startRemoteSync is called during a running sync, and consumed by the running thread
     * so it makes one more pass.
     */
    private Boolean pendingSync = false;
    private Boolean isRunning = false;

    public LrsSyncManager(String n){
        super(n);
    }

    /**
     * Returns true only when the statement reached its server. Every failure, including parse and
     * network errors, is caught and reported as false, so the row stays queued. The quiz_xapi_call
     * resource picks the route: WebServiceClient or a direct HTTP POST.
     */
    private Boolean sendStatement(String _data){
        if(context.getResources().getBoolean(R.bool.quiz_xapi_call)) {
            try {
                final WebServiceClient ws = new WebServiceClient();
                String reponseText=ws.post("",_data,null);
                // Keeps the text from the first "{" to the last "}", e.g. "cb({\"ok\":true});"
                // gives "{\"ok\":true}". A reply without braces throws here and counts as a
                // failure.
                reponseText=reponseText.substring(reponseText.indexOf("{"),reponseText.lastIndexOf("}")+1);
                // parsed only to check that the response holds valid JSON
                JSONObject theResponse = new JSONObject(reponseText);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }else {
            try {
                // An empty endpoint, the value until setEndpointUrl is called, falls back to the
                // built-in statement endpoint.
                if(endpointUrl.equals("")) {
                    endpointUrl = "https://learning-records.example/public/statement.php";
                }
                Log.d("OpenPageLog", "webservicerequest: - ");
                URLConnection url = URLConnectionInstrumentation.openConnection(new URL(endpointUrl).openConnection());
                if (url instanceof HttpURLConnection) {
                    HttpURLConnection urlConnection = (HttpURLConnection) url;
                    urlConnection.setRequestMethod("POST");
                    String authStringEnc = Base64.encodeToString(("YOUR_LRS_KEY" + ":" + "YOUR_LRS_SECRET").getBytes(), 2);
                    urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                    // The xAPI version header and JSON content type describe the body for the
                    // learning record store.
                    urlConnection.setRequestProperty("X-Experience-API-Version", "1.0.0");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setDoOutput(true);

                    urlConnection.connect();
                    try {
                        OutputStream os = new BufferedOutputStream(urlConnection.getOutputStream());
                        try {
                            if (_data != null) {
                                os.write(_data.getBytes());
                            }
                            os.flush();
                        } finally {
                            os.close();
                        }
                        int responseCode = urlConnection.getResponseCode();
                        String errorMessage = urlConnection.getResponseMessage();
                        Log.d("", "responsse code== " + responseCode+ "error message=== "+errorMessage);
                        // Only 200 and 204 count as accepted; any other status leaves the
                        // statement queued.
                        if (responseCode == 200 || responseCode == 204) {
                            Log.d("LRSStatementsSuccess", "LRSStatementsSuccess");
                            return true;
                        }else{
                            Log.d("LRSStatementsFailed", "LRSStatementsFailed");
                        }
                    } finally {
                        urlConnection.disconnect();
                    }
                } else {
                    // Thrown so that it falls into the catch below, which makes a non-HTTP
                    // endpoint return false.
                    throw new IOException("URL is not an Http URL");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Sends rows in order and checks connectivity before each one. Going offline returns at once
     * and skips the pendingSync follow-up. A row whose id or data cannot be read is skipped and
     * stays in the store.
     */
    private void sendQueuedStatements(ArrayList<JSONObject> statements){
        try {
            int len = statements.size();
            for (int i = 0; i < len; i++) {
                if(!ConnectivityReceiver.isConnected(context.getApplicationContext())){
                    return;
                }
                final JSONObject statement = statements.get(i);
                try {
                    final int statementId = statement.getInt("id");
                    Boolean sent = sendStatement(statement.getString("data"));
                    if(sent)
                        statementStore.deleteAnalyticsData(statementId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Handles a request that arrived during this pass by reading the queue again in the
            // same thread.
            if(pendingSync){
                pendingSync = false;
                flushQueuedStatements();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts each attempt to the book-specific URL from ServerConfig, using the bookId inside the
     * attempt's own data. The data string is escaped and wrapped as {"jsonData":"[...]"}. The
     * reply must carry submitTestAttemptsResult true for the row to be deleted.
     */
    private void sendQuizAttempts(ArrayList<JSONObject> quizAttempts){
        try {
            int len = quizAttempts.size();
            WebServiceClient ws=new WebServiceClient();
            boolean anySent = false;
            for(int i = 0; i < len; i++) {
                if(!ConnectivityReceiver.isConnected(context.getApplicationContext())){
                    return;
                }
                final JSONObject quizAttempt = quizAttempts.get(i);

                try {
                    final int attemptId = quizAttempt.getInt("id");
                    String requestData=quizAttempt.getString("data");
                    String uri = new JSONObject(requestData).getString("bookId");
                    String result =  ws.post(ServerConfig.resolveBookUrl(uri), "{\"jsonData\":\"["+ StringUtils.escape(requestData) +"]\"}",null);
                    // A reply without braces throws StringIndexOutOfBoundsException, which is
                    // caught along with JSON errors, so only this attempt is skipped.
                    result = result.substring(result.indexOf("{"),result.lastIndexOf("}")+1);
                    JSONObject jsonObject = new JSONObject(result);
                    Boolean sent = jsonObject.getBoolean("submitTestAttemptsResult");
                    if(sent) {
                        statementStore.deleteAnalyticsData(attemptId);
                        anySent = true;
                    }
                } catch (JSONException | StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
            // Re-reads the quiz queue and sends again. This repeats while a pass deletes at least
            // one quiz row, until connectivity drops or an exception escapes.
            if(anySent)
                flushQuizAttempts();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void initialize(String storeName) {
        super.initialize(storeName);
        statementStore = BookDatabaseHelper.getInstance();
    }

    /**
     * Reads the whole statement queue once; an empty queue ends the pass without sending.
     */
    protected void flushQueuedStatements() {
        ArrayList<JSONObject> analyticsStatements = statementStore.getAnalyticsData();
        int len = analyticsStatements.size();
        if(len > 0){
            sendQueuedStatements(analyticsStatements);
        }
    }

    protected void flushQuizAttempts() {
        ArrayList<JSONObject> quizAttempts = statementStore.getQuizAnalytics();
        int len = quizAttempts.size();
        if(len > 0){
            sendQuizAttempts(quizAttempts);
        }
    }

    /**
     * Stores the statement before any send, so it survives a failed or offline send and goes out
     * on a later sync.
     */
    public void recordStatement(String _statementId,String _statement){
        statementStore.insertAnalyticsData(_statementId,_statement);
        startLocalSync();
        startRemoteSync();
    }

    public void logAnalyticsEvent(JSONObject eventValue, OpenPageApplication openPageApp){
        // Needs attach to have set context, since the resource flag is read first.
        if(context.getResources().getBoolean(R.bool.isToSendGACallRequest)) {
            String category = eventValue.optString("eventCategory");
            String action = eventValue.optString("eventAction");
            String label = eventValue.optString("eventLabel");
            String book = "";
            if(eventValue.has("bookId"))
                book = eventValue.optString("bookId");
            try {
                long value = 0L;
                if (eventValue.has("eventValue"))
                    value = eventValue.getLong("eventValue");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Must run before syncing can do useful work: startRemoteSync returns early while context is
     * null, and the send paths read resources through it.
     */
    public void attach(Context _context){
        context=_context;
        startSync();
    }

    public void setEndpointUrl(String _url){
        endpointUrl=_url;
    }

    /**
     * Synchronized, so the check of remoteSyncThread and pendingSync cannot race with the worker's
     * exit check below.
     */
    public synchronized void startRemoteSync(){
        if(context == null){
            return;
        }
        if(context.getResources().getBoolean(R.bool.isToSendXapiRequest)) {
            if (remoteSyncThread != null && remoteSyncThread.isAlive()) { // if system is already syncing
                pendingSync = true; // flag the sync to run again after the current one finishes
                return;
            }
            remoteSyncThread = new Thread() { // exec thread to sync with server
                @Override
                public void run() {
                    // remoteSyncThread is cleared inside the same lock that reads pendingSync. A
                    // caller therefore either sets the flag in time for another pass or sees no
                    // live thread and starts a new one.
                    boolean again = true;
                    while (again) {
                        LrsSyncManager.this.flushQueuedStatements();
                        synchronized (LrsSyncManager.this) {
                            again = pendingSync;
                            pendingSync = false;
                            if (!again) {
                                remoteSyncThread = null;
                            }
                        }
                    }
                }
            };
            remoteSyncThread.start();
        }
    }

    /**
     * Runs a quiz-attempt flush on a new background thread unless one is already running.
     */
    public synchronized void startLocalSync() {
        // A request that arrives while a quiz flush runs is dropped rather than queued, unlike in
        // startRemoteSync.
        if (localSyncThread != null && localSyncThread.isAlive()) {
            return;
        }
        localSyncThread = new Thread() {
            @Override
            public void run() {
                LrsSyncManager.this.flushQuizAttempts();
            }
        };
        localSyncThread.start();
    }

    public void startSync(){
        startLocalSync();
        startRemoteSync();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Casts without a check, so any observed notification must carry a DataEvent, as
        // notifyPropertyChanged in the content classes sends.
        final DataEvent event = (DataEvent)arg;
    }
}
