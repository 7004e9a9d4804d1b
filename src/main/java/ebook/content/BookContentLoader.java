package ebook.content;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import app.storage.Settings2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.book.Book;
import app.book.data.BookshelfPresenter;
import app.book.reader.EncryptedBookLoader;
import config.ServerConfig;
import app.core.BasePresenter;
import app.events.Facade;
import app.core.ServiceLocator;
import app.media.MediaProxy;
import app.storage.BookDatabaseHelper;
import app.webservice.WebServiceClient;
import app.util2.StorageLocations;

@Instrumented
public class BookContentLoader extends BasePresenter implements Observer {

    private Book config;
    private EncryptedBookLoader resources;
    private StorageLocations storage = null;
    private ArrayList<JSONObject> toc;
    private int sectionCounter;
    private LinkedHashMap index = new LinkedHashMap();
    private boolean started;
    private String currentPsp;
    private Facade services = ServiceLocator.getInstance();
    private BookDatabaseHelper dataStore;

    /**
     * Constructor for the BookContentLoader
     */
    public BookContentLoader(String name) {
        super(name);
    }

    /**
     * Initializes the BookContentLoader variables
     *
     * @param name
     */
    @Override
    protected void initialize(String name) {
        super.initialize(name);
        final BookshelfPresenter libraryPresenter = (BookshelfPresenter) ServiceLocator.getInstance()
                .getModelStrict("LIBRARY_PROXY");
        config = libraryPresenter.getCurrentBook();
        storage = StorageLocations.getInstance();
        dataStore = BookDatabaseHelper.getInstance();
    }

    /**
     * Returns a true/false value whether a media type of smil exists for a book
     * file
     *
     * @return
     */
    public boolean hasSmilMedia(String textPackage, EncryptedBookLoader book) {
        InputStream packageStream = book.openStream(textPackage);
        try {
            return this.hasSmilMediaType(packageStream);
        } finally {
            if (packageStream != null) {
                try {
                    packageStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns an InputStream for a resource in the book file
     *
     * @param valueIn
     * @return
     */
    public InputStream openResource(String valueIn) {
        if (resources.isOpen()) {
            String fName = this.resolvePath(valueIn);
            return resources.openStream(fName);
        }
        return null;
    }

    /**
     * Checks for and opens the book file. Also retrieves the glossary from the
     * file.
     *
     * @param resources
     * @return
     */
    public ArrayList<JSONObject> getToc(EncryptedBookLoader resources) {
        // get glossary and store keys in an array
        if (index.size() <= 0) {
            if (loadToc(resources) != null) {
                this.buildIndex();
            }
        }
        return toc != null ? toc : new ArrayList<JSONObject>();
    }

    /**
     * Loads the TOC, this is the Glossary resource of the book file
     *
     * @param resourcesIn
     * @return
     */
    public ArrayList<JSONObject> loadToc(EncryptedBookLoader resourcesIn) {
        if (toc == null || toc.size() <= 0) {
            resources = resourcesIn;
            storage = StorageLocations.getInstance();
            String path = storage.getVideoPath(this.config.getIsbn());
            File vidFLe = new File(path);
            if (!vidFLe.exists())
                return null;
            if (resources.isOpen()) {
                String jO = this.loadGlossary();
                if (jO != null) {
                    JSONArray jArray;
                    try {
                        jArray = new JSONArray(jO);
                        this.storeToc(jArray);
                        return toc;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        } else {
            return toc;
        }

        return null;
    }

    /**
     * Load the book image
     *
     * @param valueIn
     * @return Bitmap
     */
    public Bitmap loadImage(String valueIn) {
        if (resources.isOpen()) {
            String fName = this.resolvePath(valueIn);
            return resources.loadBitmap(fName);
        }
        return null;
    }

    /**
     * Resolves a resource name against the folder of the package document
     *
     * @param valueIn
     * @return
     */
    public String resolvePath(String valueIn) {
        String path = config.getPackageDocPath();
        if (path.indexOf("/") == 0) {
            path = path.substring(1, path.length());
        }
        String filePath;
        if (path.contains("/")) {
            filePath = path.substring(0, path.lastIndexOf('/') + 1) + valueIn;
        } else {
            filePath = valueIn;
        }
        return filePath;
    }

    /**
     * Returns the glossary index of header letters to list positions
     *
     * @return LinkedHashMap the index
     */
    public LinkedHashMap getIndex() {
        return index;
    }

    /**
     * Checks if the provided stream declares a resource of media type smil
     *
     * @param inputStream
     * @return boolean
     */
    private boolean hasSmilMediaType(InputStream inputStream) {
        boolean hasSmil = false;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlPullParser = factory.newPullParser();
            String name = null;
            xmlPullParser.setInput(inputStream, "UTF-8");
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                name = xmlPullParser.getName();
                if (name != null) {
                    int len = xmlPullParser.getAttributeCount();
                    String attName, attVal;
                    /*
                     * if the element has attributes, check them for the smil media type
                     */
                    if (len > 0) {
                        for (int i = 0; i < len; i++) {
                            attName = xmlPullParser.getAttributeName(i);
                            attVal = xmlPullParser.getAttributeValue(null, attName);
                            if ((attName.equals("media-type"))
                                    &&
                                    (attVal
                                            .equals("application/smil+xml"))) {
                                Log.d("attribute value",
                                        xmlPullParser.getAttributeValue(
                                                null, attName));
                                hasSmil = true;
                                return hasSmil;
                            }
                        }
                    }
                }

                try {
                    event = xmlPullParser.next();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    break;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return hasSmil;
    }

    /**
     * Store the Table of Contents (Glossary)
     *
     * @param aArray
     */
    private void storeToc(JSONArray aArray) {
        toc = new ArrayList<JSONObject>();
        if (aArray != null) {
            for (int i = 0; i < aArray.length(); i++) {
                toc.add(aArray.optJSONObject(i));
            }
        }
    }

    /**
     * Loads the glossary file from the book file.
     *
     * @return
     */
    private String loadGlossary() {
        String fName = "";
        fName = this.resolvePath("glossary.json");
        String data = resources.readText(fName);
        if (!data.equals("")) {
            return data;
        } else {
            return null;
        }
    }

    /**
     * Builds an index for section glossary.
     * Inserts a header entry before the first term of each letter and a single
     * "#" header before the first term that does not start with a letter.
     */
    private void buildIndex() {
        String entry = "";
        String head = ":";
        boolean lowerCase = false;
        boolean upperCase = false;
        boolean special = false;
        JSONObject headerObj;
        int ch;
        for (int i = 0; i < toc.size(); i++) {
            try {
                entry = toc.get(i).get("term").toString().toUpperCase();
                entry = this.stripHtml(entry);

                ch = entry.charAt(0);
                lowerCase = (ch > 96 && ch < 123) ? true : false;
                upperCase = (ch > 64 && ch < 91) ? true : false;
                if (special || lowerCase || upperCase) {
                    if ((lowerCase || upperCase) && !entry.startsWith(head)) {
                        head = entry.substring(0, 1);
                        headerObj = new JSONObject();
                        headerObj.put("term", head);
                        toc.add(i, headerObj);
                        index.put(head, i);
                    }

                } else {
                    head = entry.substring(0, 1);
                    special = true;
                    headerObj = new JSONObject();
                    headerObj.put("term", head);
                    toc.add(i, headerObj);
                    index.put("#", i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Retrieves a dictionary entry from the datastore
     *
     * @return String
     */
    public String getDictionaryEntry(String term) {
        return dataStore.getUserState(term);
    }

    /**
     * Retrieves and parses TOC entries
     *
     * @return ArrayList
     */
    public ArrayList<HashMap<String, Object>> getCategories(String data) {
        String pspData = dataStore.getPspData(data);
        sectionCounter = 0;
        if (pspData == null) {
            return new ArrayList<HashMap<String, Object>>();
        }
        return parseToc(pspData);
    }

    /**
     * Parses TOC entries
     *
     * @param tocIn TOC data
     * @return ArrayList
     */
    private ArrayList<HashMap<String, Object>> parseToc(String tocIn) {

        JSONObject jObj;
        JSONArray jAry;
        JSONObject ob;
        ArrayList<HashMap<String, Object>> toc = new ArrayList<HashMap<String, Object>>();
        ArrayList<HashMap<String, Object>> level = null;
        try {
            jObj = new JSONObject(tocIn);
            if (jObj.has("contents")) {
                jAry = jObj.getJSONArray("contents");
            } else {
                return null;
            }
            for (int i = 0; i < jAry.length(); i++) {
                ob = (JSONObject) (jAry.get(i));
                if (ob.getInt("level") == 0) {
                    level = new ArrayList<HashMap<String, Object>>();
                }
                this.addTocEntry(ob, level, toc);


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return toc;
    }

    /**
     * Adds TOC entry to Table of Contents
     *
     * @param entry TOC entry
     * @param level current level in TOC
     * @param toc   TOC
     */
    private void addTocEntry(JSONObject entry, ArrayList<HashMap<String, Object>> level,
                             ArrayList<HashMap<String, Object>> toc) {
        HashMap<String, Object> tocEntry = this.createCategoryEntry(entry);
        if ((tocEntry.get("level")).equals(0)) {
            tocEntry.put("children", level);
            toc.add(tocEntry);
        } else {
            level.add(tocEntry);
        }
        if ((entry.has("sections"))) {
            this.addSections(entry, level);
        }
    }


    /**
     * Adds sections to TOC
     *
     * @param ob    JSON entry
     * @param level current TOC level
     */
    private void addSections(JSONObject ob, ArrayList<HashMap<String, Object>> level) {
        try {
            JSONArray aSection = ob.getJSONArray("sections");
            HashMap<String, Object> sect;
            for (int j = 0; j < aSection.length(); j++) {
                sectionCounter++;
                JSONObject ss = (JSONObject) (aSection.get(j));
                sect = new HashMap<String, Object>();
                sect.put("isbn", ss.getString("isbn"));
                sect.put("sectionId", ss.getString("sectionId"));
                sect.put("label", ss.getString("label"));
                sect.put("level", ob.get("level"));
                sect.put("sectionIndex", Integer.valueOf(sectionCounter));
                sect.put("isLevel", Boolean.FALSE);
                level.add(sect);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates TOC entries
     *
     * @param entry TOC entry
     * @return
     */
    private HashMap<String, Object> createCategoryEntry(JSONObject entry) {
        HashMap<String, Object> category = new HashMap<String, Object>();

        category.put("categoryTitle", entry.optString("categoryTitle"));
        category.put("categoryId", entry.optString("categoryId"));
        category.put("level", entry.optInt("level"));
        category.put("isLevel", Boolean.TRUE);
        return category;
    }

    /**
     * Makes a request for content from url
     *
     * @param requestData request data
     */
    public void submitRequestAsync(String requestData, String dataId, String destinationId) {
        AsyncTaskInstrumentation.execute(new RequestTask(dataId, requestData, destinationId));
    }

    /**
     * Loads a page asynchronously from content file
     *
     * @param id page to load
     */
    public void loadSectionAsync(String id, int index) {
        AsyncTaskInstrumentation.execute(new SectionLoadTask(index, id));
    }

    /**
     * Make and retrieve a web service subscription
     *
     * @param requestPayload data
     * @param attemptId      attempt data
     * @param context        request context
     */
    public void sendSubscriptionAsync(String requestPayload, String attemptId, String context) {
        AsyncTaskInstrumentation.execute(new SubscriptionTask(requestPayload, attemptId, context));
    }

    /**
     * Checks if attempt data exists in cache
     *
     * @param attemptId attempt data
     * @return boolean
     */
    public boolean isCached(String attemptId) {
        return dataStore.hasAttemptResults(attemptId);
    }

    /**
     * Handles a subscription response
     *
     * @param payloadData subscription response
     * @param dataId      data id of caller
     * @param context     request context
     */
    public void sendPayloadAsync(final JSONObject payloadData, final String dataId, final String context) {
        AsyncTaskInstrumentation.execute(new PayloadTask(dataId, payloadData, context));
    }

    /**
     * Marks the PSP as started and renders the loaded PSP data, if any
     */
    public void reportPspState() {
        started = true;
        try {
            if (currentPsp != null) {
                JSONObject jObj = new JSONObject(currentPsp);
                if (currentPsp != null && !currentPsp.equalsIgnoreCase("")) {
                    services.sendEvent("renderPSPRemediations", currentPsp);
                }
                if (jObj.getJSONArray("contents").length() == 0) {
                    services.sendEvent("hidePspButton", currentPsp);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the PSP data, either asynchronously or directly from the data store
     *
     * @param async
     * @param data
     */
    public void loadPsp(Boolean async, String data, Map<String, String> params) {
        if (async)
            this.loadPspAsync(data, params);
        else {

            currentPsp = dataStore.getPspData(data);
            try {
                if (currentPsp != null && (!currentPsp.equals(""))) {
                    JSONObject jObj = new JSONObject(currentPsp);
                    if (started) {
                        services.sendEvent("renderPSPRemediations", currentPsp);
                    }
                    if (jObj.getJSONArray("contents").length() == 0) {
                        services.sendEvent("hidePspButton", currentPsp);
                    }
                } else {
                    services.sendEvent("hidePspButton", currentPsp);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Loads PSP data asynchronously
     */
    public void loadPspAsync(String dataId, Map<String, String> params) {
        AsyncTaskInstrumentation.execute(new PspLoadTask(dataId, params));
    }

    /**
     * Performs EOL section requests
     *
     * @param jsonArray URL
     * @param id        section identification
     * @return the response
     */
    public String fetchAndStore(String jsonArray, String id, String userId) {
        WebServiceClient wsClient = new WebServiceClient();
        String wsResponse = "";
        wsResponse = wsClient.getWithSubscription(ServerConfig.resolveUrl(jsonArray), userId);
        dataStore.insertEolAssessment(id, wsResponse, jsonArray);
        return wsResponse;
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    /**
     * Loads downloaded eol sections content from a data store
     * async task.
     */
    class SectionLoadTask extends AsyncTask<Void, Void, Void> {
        private String entry;
        private int index;
        private String data;

        public SectionLoadTask(int index, String entry) {
            this.index = index;
            this.entry = entry;
        }

        /**
         * Background work
         */
        @Override
        protected Void doInBackground(Void... params) {
            data = dataStore.getEolSections(entry);
            return null;
        }

        /**
         * Executes a task that was made to run in the background thread
         */
        @Override
        protected void onPostExecute(Void result) {
            services.sendEvent(
                    EventTypes.eBookEventTypes.EVENT_EOL_QUIZ_CONTENT_READY,
                    "{'entry' : " + data + ",'index' :" + index + "}");
        }

    }

    /**
     * Load eol section requests from webservices and stores them in a data store
     * async task.
     */
    class RequestTask extends AsyncTask<Void, Void, Void> {

        private String dataId;
        private String requestData;
        private String context;
        private String wsResponse;

        public RequestTask(String eolData, String postData, String contextRequest) {
            this.dataId = eolData;
            this.requestData = postData;
            this.context = contextRequest;
        }

        /**
         * Background work
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                wsResponse = requestContent(requestData);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Executes a task that was made to run in the background thread
         */
        @Override
        protected void onPostExecute(Void result) {
            switch (context) {
                case eolContexts.CONTEXT_EOL_QUIZ_SECTION_REQUEST:
                    BookContentLoader.this.saveQuizSections(wsResponse, dataId, config.getIsbn());

                    break;
                case eolContexts.CONTEXT_EOL_QUIZ_ASSESSMENT_DETAILS_REQUEST:
                    handleAssessmentDetails(wsResponse, dataId);
                    break;
            }
        }

    }

    /**
     * Background get and parse eol section requests
     * async task.
     */
    class SubscriptionTask extends AsyncTask<Void, Void, JSONObject> {

        private String dataId;
        private String subscription;
        private String requestData;

        public SubscriptionTask(String data, String id, String sub) {
            requestData = data;
            dataId = id;
            subscription = sub;
        }

        /**
         * Background work
         */
        @Override
        protected JSONObject doInBackground(Void... params) {
            String wsResponse = "";
            try {
                wsResponse = requestContentForSubscription(requestData, subscription);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject attemptTokens = null;
            try {
                attemptTokens = new JSONObject(wsResponse);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return attemptTokens;
        }

        /**
         * Executes a task that was made to run in the background thread
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            BookContentLoader.this.sendPayloadAsync(result, dataId, eolContexts.CONTEXT_EOL_QUIZ_SUBSCRIPTION_REQUEST);
        }
    }

    /**
     * Performs the request for a subscription payload and reports the result
     * async task.
     */
    class PayloadTask extends AsyncTask<Void, Void, Void> {

        private String requestData;
        private String context;
        private String wsResponse = "";
        private JSONObject requestPayload;

        public PayloadTask(String id, JSONObject lPayload, String lContext) {
            requestPayload = lPayload;
            this.context = lContext;
        }

        /**
         * Background work
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {

                if (requestPayload.length() <= 0) {
                    return null;
                }

                switch (context) {
                    case eolContexts.CONTEXT_EOL_QUIZ_SUBSCRIPTION_REQUEST:
                        requestData = requestPayload.optString("data");
                        requestData = BookContentLoader.this.prepareAudioPayload(requestData);
                        requestPayload.put("data", requestData);
                        wsResponse = BookContentLoader.this.requestContent(requestPayload.toString());
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            switch (this.context) {
                case eolContexts.CONTEXT_EOL_QUIZ_SUBSCRIPTION_REQUEST:
                    JSONObject json;
                    try {
                        json = new JSONObject(wsResponse);
                        String resultCode = json.optString("resultCode");
                        if (resultCode.equalsIgnoreCase("0")) {
                            wsResponse = json.optString("result");
                            wsResponse = wsResponse.replace("\\", "");
                            wsResponse = wsResponse.replace("\n", "");
                            wsResponse = wsResponse.replace("\r", "");
                        } else if (resultCode.equalsIgnoreCase("103")) {
                            wsResponse = json.optString("result");
                            wsResponse = wsResponse.replace("\\", "");
                            wsResponse = wsResponse.replace("\n", "");
                            wsResponse = wsResponse.replace("\r", "");
                        }
                        services.sendEvent(EventTypes.eBookEventTypes.EVENT_SEND_AUDIO_REQUEST, wsResponse);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    break;
            }

        }
    }

    /**
     * Loads and parses personal preference PSP data
     * async task.
     */
    class PspLoadTask extends AsyncTask<Void, Void, Void> {
        private String data;
        private Map<String, String> params;
        private String psp;

        public PspLoadTask(String data, Map<String, String> pms) {
            this.data = data;
            this.params = pms;
        }

        /**
         * Background work
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Online (with the request headers) the plan is fetched from the server and stored first.
            String fetched = this.params == null ? "" : new WebServiceClient().getWithHeaders(ServerConfig.getPspUrl(data), this.params);
            if (fetched != null && fetched.contains("\"contents\"")) {
                dataStore.updateAssessmentPspData(data, fetched);
            }
            psp = dataStore.getPspData(data);
            currentPsp = psp;
            return null;
        }

        /**
         * Executes a task that was made to run in the background thread
         */
        @Override
        protected void onPostExecute(Void result) {

            try {
                if (psp != null && (!psp.equals(""))) {

                    JSONObject jObj = new JSONObject(psp);
                    if (started) {
                        services.sendEvent("renderPSPRemediations", psp);
                    }
                    if (jObj.getJSONArray("contents").length() == 0) {
                        services.sendEvent("hidePspButton", psp);
                    }
                } else {
                    services.sendEvent("hidePspButton", psp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Performs the request described by the JSON data (url, type, header,
     * contentType, payload); the type defaults to GET.
     *
     * @return the response, or an empty string
     */
    private String requestContent(String data) {
        WebServiceClient wsClient = new WebServiceClient();
        String data3 = "";
        try {
            JSONObject jsonObj = new JSONObject(
                    data);
            String url = jsonObj.getString("url");
            String type;
            if (jsonObj.has("type")) {
                type = jsonObj.getString("type");
            } else {
                type = "GET";
            }
            JSONObject headerJ = jsonObj.optJSONObject("header");
            Map<String, String> headers = new HashMap<>();
            String key;
            if (headerJ != null) {
                Iterator<String> iter = headerJ.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    headers.put(key, headerJ.optString(key));
                }
            }
            String contentType = jsonObj.optString("contentType");
            String payload = jsonObj.optString("payload");
            if (type.toUpperCase().equals("POST")) {
                data3 = wsClient.postWithHeaders(url, payload, contentType, headers, 60);
            } else if (type.toUpperCase().equals("GET")) {
                data3 = wsClient.getWithHeaders(url, headers, 60);
            } else if(type.toUpperCase().equals("DELETE")) {
                data3 = wsClient.deleteWithHeaders(url, payload, contentType, headers, 60);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return data3;
    }

    /**
     * Performs the request described by the JSON data with the subscription id
     * added as a header; the type defaults to POST.
     *
     * @return the response, or an empty string
     */
    private String requestContentForSubscription(String data, String authId) {
        WebServiceClient wsClient = new WebServiceClient();
        String data3 = "";
        try {
            JSONObject jsonObj = new JSONObject(
                    data);
            String url = jsonObj.getString("url");
            String type;
            if (jsonObj.has("type")) {
                type = jsonObj.getString("type");
            } else {
                type = "POST";
            }
            JSONObject headerJ = jsonObj.optJSONObject("header");
            Map<String, String> headers = new HashMap<>();
            String key;
            if (headerJ != null) {
                Iterator<String> iter = headerJ.keys();
                while (iter.hasNext()) {
                    key = iter.next();
                    headers.put(key, headerJ.optString(key));
                }
            }
            if (authId != null)
                headers.put("subscriptionId", authId);
            String contentType = jsonObj.optString("contentType");
            String payload = jsonObj.optString("payload");
            if (type.toUpperCase().equals("POST")) {
                data3 = wsClient.postWithHeaders(url, payload, contentType, headers, 60);
            } else if (type.toUpperCase().equals("GET")) {
                data3 = wsClient.getWithHeaders(url, headers, 60);
            } else if(type.toUpperCase().equals("DELETE")) {
                data3 = wsClient.deleteWithHeaders(url, payload, contentType, headers, 60);
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return data3;
    }

    /**
     * Replaces the first two folders of the audio file path with the local
     * text to speech folder.
     *
     * @return the updated payload, or the given one if it cannot be parsed
     */
    private String prepareAudioPayload(String payload) {
        JSONObject json;
        try {
            json = new JSONObject(payload);
            String path = json.optString("audioFilePath");
            if (path.length() > 0) {
                String[] pat = path.split("/");
                if (pat.length >= 2) {
                    Settings2.userToken = pat[0] + "/" + pat[1] + "/";
                    json.put("audioFilePath", path.replace(Settings2.userToken, MediaProxy.getInstance().getBaseUrl() + "/TEXT_TO_SPEECH/"));
                }
            }
            return JSONObjectInstrumentation.toString(json);
        } catch (Exception e) {
            e.printStackTrace();
            return payload;
        }
    }

    public String passThrough(String data) {
        return data;
    }

    private String stripHtml(String line) {
        if (line.startsWith("<")) {
            return Html.fromHtml(line).toString();
        } else {
            return line;
        }

    }

    /**
     * Save eol quiz sections to data store.
     *
     * @param data
     * @param id
     */
    private void saveQuizSections(String data, String id, String bookId) {
        dataStore.insertEolAssessment(bookId, data, id);
        sendNotification("eolQuizSectionsFetched", data);
    }

    /**
     * Handle results for an eol quiz or assessment.
     *
     * @param data
     * @param id
     */
    private void handleAssessmentDetails(String data, String id) {
        String msg;
        try {
            JSONObject jObj = new JSONObject(data);
            String error = jObj.optString("error");
            String attemptId = jObj.getString("attemptId");
            if (jObj.has("error") && error != null && error.equalsIgnoreCase("153")) {
                dataStore.updateAssessmentAttempt(id, attemptId);
                msg = "personalAssessmentDetailsFetchedResume";
            } else {
                dataStore.updateAssessmentAttempt(id, attemptId);
                msg = "personalAssessmentDetailsFetched";
            }
            services.sendEvent(msg, attemptId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
