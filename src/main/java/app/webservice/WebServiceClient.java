/*
 * Sends HTTP GET, POST, PUT and DELETE requests with the Apache client and returns the response
 * body as a string, or decoded image bytes for fetchScreenshot. Each request method except
 * fetchScreenshot builds a fresh client and adds platform and app-version headers when the URL
 * contains ServerConfig.BASE_URL. It also adds the session accessToken when AppState reports the
 * session enabled, and get additionally checks the URL. It then runs the request through
 * ApacheInstrumentation.execute. The session field is reloaded from AppState.getInstance() at the
 * start of every request method. Failures are caught inside each method, which then returns null,
 * an empty string or a session-timeout JSON string, depending on the method and the exception.
 */
package app.webservice;

import android.util.Log;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import app.util2.AppState;
import config.ServerConfig;

/**
 * Apart from the session field, nothing is kept between calls: every request creates its own
 * DefaultHttpClient, so connections and cookies are not shared from one call to the next.
 */
@Instrumented
public class WebServiceClient {

    /**
     * Copies each caller header onto the GET, and a null map is a no-op. setHeader replaces a
     * header of the same name that is already set, so entries here override defaults added
     * earlier.
     */
    private void addGetHeaders(HttpGet httpget, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpget.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Same as addGetHeaders but for POST requests; DeleteHttp extends HttpPost, so
     * deleteWithHeaders uses it too.
     */
    private void addPostHeaders(HttpPost httppost, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httppost.setHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reassigned from AppState.getInstance() at the start of every request method and read only
     * within that same call, for isEnabled and getMessage.
     */
    private AppState session;

    /**
     * Plain GET that returns the body in the entity's declared charset, or the library default
     * when none is declared. It returns null on any exception, including a null or malformed URL.
     */
    public String get(String componentUrl) {

        try {

            session = AppState.getInstance();
            String getResponse = null;
            HttpParams httpParams = new BasicHttpParams();
            // Both the connect and the read timeout are 10000 ms; exceeding either throws an
            // IOException subtype, which the catch below turns into null.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            HttpClient client = new DefaultHttpClient(httpParams);
            HttpGet httpget = new HttpGet(componentUrl);

            // platform and app-version go only to URLs containing ServerConfig.BASE_URL; the
            // accessToken, when the session is enabled, also to those of the service URL.
            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httpget.setHeader("platform", "ar");
                httpget.setHeader("app-version", "1.0.297.1");
            }
            if (session.isEnabled() && (componentUrl.contains(ServerConfig.BASE_URL)
                    || componentUrl.contains(ServerConfig.getServiceUrl())))
                httpget.setHeader("accessToken", session.getMessage());

            // The response status is not inspected, so an error page body is returned exactly like
            // a successful one.
            HttpResponse response = ApacheInstrumentation.execute(client, httpget);
            HttpEntity entity = response.getEntity();
            // EntityUtils.toString rejects a null entity by throwing, so a response without a body
            // also ends in the catch and a null return.
            getResponse = EntityUtils.toString(entity);
            return getResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * timeout is an optional number of seconds applied to both connect and read, and only
     * timeout[0] is read. For example, getWithHeaders(url, h, 15) sets 15000 ms for each, while
     * omitting it uses 10000 ms.
     */
    public String getWithHeaders(String componentUrl, Map<String, String> headers, int... timeout) {

        // Preset to the session-timeout JSON so the IOException branch can return it; it is
        // replaced only after the body has been read successfully.
        String getResponse = "{\"error\":\"session timeout\"}";
        try {

            session = AppState.getInstance();
            HttpParams httpParams = new BasicHttpParams();
            // The array is null only if a caller passes null explicitly; omitting the argument
            // gives an empty array, which takes the default branch.
            if (timeout != null && timeout.length > 0) {
                HttpConnectionParams.setConnectionTimeout(httpParams, timeout[0] * 1000);
                HttpConnectionParams.setSoTimeout(httpParams, timeout[0] * 1000);
            } else {
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 10000);
            }


            HttpClient client = new DefaultHttpClient(httpParams);
            HttpGet httpget = new HttpGet(componentUrl);

            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httpget.setHeader("platform", "ar");
                httpget.setHeader("app-version", "1.0.297.1");
            }
            // Unlike get, the token here is attached whatever host the URL names.
            if (session.isEnabled())
                httpget.setHeader("accessToken", session.getMessage());

            // Caller headers are applied last, so a caller-supplied platform, app-version or
            // accessToken replaces the values set above.
            addGetHeaders(httpget, headers);

            HttpResponse response = ApacheInstrumentation.execute(client, httpget);
            HttpEntity entity = response.getEntity();
            getResponse = EntityUtils.toString(entity);
            return getResponse;
        } catch (IOException e) {
            // connection failures and timeouts are reported as a session timeout
            return getResponse;
        } catch (Exception e) {
            // Non-I/O failures, such as an invalid URL rejected by HttpGet, fall through to a null
            // return rather than the timeout JSON.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The params map is sent as request headers, not as query parameters. The body is read as
     * UTF-8 when the response declares no charset.
     */
    public String getWithParams(String componentUrl, HashMap<String, String> params) {
        try {
            session = AppState.getInstance();

            String getResponse = null;
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            HttpClient client = new DefaultHttpClient(httpParams);

            HttpGet httpget = new HttpGet(componentUrl);

            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httpget.setHeader("platform", "ar");
                httpget.setHeader("app-version", "1.0.297.1");
            }

            if (params != null) {
                addGetHeaders(httpget, params);
            }

            // Set after the params headers, so the session token overrides any accessToken entry
            // in params.
            if (session.isEnabled())
                httpget.setHeader("accessToken", session.getMessage());

            HttpResponse response = ApacheInstrumentation.execute(client, httpget);
            HttpEntity entity = response.getEntity();
            getResponse = EntityUtils.toString(entity, "UTF-8");
            return getResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PUT whose optional body is the UTF-8 bytes of params; contentType defaults to
     * application/json. The client gets no explicit timeouts, unlike the GET methods.
     */
    public String put(String componentUrl, String params, String contentType) {
        try {

            session = AppState.getInstance();
            HttpClient client = new DefaultHttpClient();
            HttpPut httppost = new HttpPut(componentUrl);
            if (contentType == null)
                contentType = "application/json";

            httppost.setHeader("Content-Type", contentType);
            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httppost.setHeader("platform", "ar");
                httppost.setHeader("app-version", "1.0.297.1");
            }
            if (session.isEnabled())
                httppost.setHeader("accessToken", session.getMessage());

            if (params != null) {
                // "UTF8" is a Java alias for UTF-8; a null params sends the request without any
                // body.
                ByteArrayEntity ent = new ByteArrayEntity(params.getBytes("UTF8"));
                httppost.setEntity(ent);
            }

            HttpResponse response = ApacheInstrumentation.execute(client, httppost);
            HttpEntity entity = response.getEntity();
            // A response without an entity yields "" instead of reaching EntityUtils. Every
            // failure also ends in "", so callers see the same value for an empty reply and an
            // error.
            return entity != null ? EntityUtils.toString(entity) : "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";

    }

    /**
     * Same flow as put, but sent with the POST method.
     */
    public String post(String componentUrl, String params, String contentType) {
        try {
            session = AppState.getInstance();
            HttpClient client = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(componentUrl);
            if (contentType == null)
                contentType = "application/json";

            httppost.setHeader("Content-Type", contentType);
            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httppost.setHeader("platform", "ar");
                httppost.setHeader("app-version", "1.0.297.1");
            }
            if (session.isEnabled())
                httppost.setHeader("accessToken", session.getMessage());

            if (params != null) {
                ByteArrayEntity ent = new ByteArrayEntity(params.getBytes("UTF8"));
                httppost.setEntity(ent);
            }

            HttpResponse response = ApacheInstrumentation.execute(client, httppost);
            HttpEntity entity = response.getEntity();
            return entity != null ? EntityUtils.toString(entity) : "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Like post, but with caller headers and an optional timeout in seconds. When timeout is
     * omitted, no timeout parameters are set, so the library defaults apply rather than 10 s.
     */
    public String postWithHeaders(String componentUrl, String params, String contentType, Map<String, String> headers, int... timeout) {
        // Writes the full URL and request body to the debug log under the OpenPageLog tag before
        // anything is sent.
        Log.d("OpenPageLog", "webservicerequest: - " + componentUrl + " |Param: - " + params);
        try {
            session = AppState.getInstance();

            HttpParams httpParams = new BasicHttpParams();

            if (timeout != null && timeout.length > 0) {
                HttpConnectionParams.setConnectionTimeout(httpParams, timeout[0] * 1000);
                HttpConnectionParams.setSoTimeout(httpParams, timeout[0] * 1000);
            }

            HttpClient client = new DefaultHttpClient(httpParams);


            HttpPost httppost = new HttpPost(componentUrl);
            if (contentType == null)
                contentType = "application/json";

            httppost.setHeader("Content-Type", contentType);
            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httppost.setHeader("platform", "ar");
                httppost.setHeader("app-version", "1.0.297.1");
            }
            if (session.isEnabled())
                httppost.setHeader("accessToken", session.getMessage());

            // Applied after the defaults and the session token, so caller values win for any
            // header name they share.
            addPostHeaders(httppost, headers);

            if (params != null) {
                ByteArrayEntity ent = new ByteArrayEntity(params.getBytes("UTF8"));
                httppost.setEntity(ent);
            }

            HttpResponse response = ApacheInstrumentation.execute(client, httppost);
            HttpEntity entity = response.getEntity();
            return entity != null ? EntityUtils.toString(entity) : "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return "{\"error\":\"session timeout\"}";
        }
        return "";
    }

    /**
     * DELETE without a body, since HttpDelete cannot carry an entity; deleteWithHeaders uses
     * DeleteHttp when a body has to be sent.
     */
    public String delete(String componentUrl, String contentType) {
        try {

            session = AppState.getInstance();
            HttpClient client = new DefaultHttpClient();
            HttpDelete httpDelete = new HttpDelete(componentUrl);
            if (contentType == null)
                contentType = "application/json";

            httpDelete.setHeader("Content-Type", contentType);
            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httpDelete.setHeader("platform", "ar");
                httpDelete.setHeader("app-version", "1.0.297.1");
            }
            if (session.isEnabled())
                httpDelete.setHeader("accessToken", session.getMessage());

            HttpResponse response = ApacheInstrumentation.execute(client, httpDelete);
            HttpEntity entity = response.getEntity();
            return entity != null ? EntityUtils.toString(entity) : "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Mirrors postWithHeaders, including logging, optional timeout in seconds and header order,
     * but sends the request as DELETE. An I/O failure returns the session-timeout JSON, while
     * encoding and protocol errors return "".
     */
    public String deleteWithHeaders(String componentUrl, String params, String contentType, Map<String, String> headers, int... timeout) {
        Log.d("OpenPageLog", "webservicerequest: - " + componentUrl + " |Param: - " + params);
        try {
            session = AppState.getInstance();

            HttpParams httpParams = new BasicHttpParams();

            if (timeout != null && timeout.length > 0) {
                HttpConnectionParams.setConnectionTimeout(httpParams, timeout[0] * 1000);
                HttpConnectionParams.setSoTimeout(httpParams, timeout[0] * 1000);
            }

            HttpClient client = new DefaultHttpClient(httpParams);

            // DeleteHttp keeps HttpPost's support for a request body while reporting DELETE as the
            // method.
            DeleteHttp httppost = new DeleteHttp(componentUrl);

            if (contentType == null)
                contentType = "application/json";

            httppost.setHeader("Content-Type", contentType);
            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httppost.setHeader("platform", "ar");
                httppost.setHeader("app-version", "1.0.297.1");
            }
            if (session.isEnabled())
                httppost.setHeader("accessToken", session.getMessage());

            addPostHeaders(httppost, headers);

            if (params != null) {
                ByteArrayEntity ent = new ByteArrayEntity(params.getBytes("UTF8"));
                httppost.setEntity(ent);
            }

            HttpResponse response = ApacheInstrumentation.execute(client, httppost);
            HttpEntity entity = response.getEntity();
            return entity != null ? EntityUtils.toString(entity) : "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return "{\"error\":\"session timeout\"}";
        }
        return "";
    }

    /**
     * POST that adds a subscriptionId header, but only when the URL contains BASE_URL. contentType
     * is used exactly as given, with no application/json default, and no timeouts are set.
     */
    public String postWithSubscription(String componentUrl, String params, String contentType, String subscriptionId) {
        Log.d("OpenPageLog", "webservicerequest: - " + componentUrl + " |Param: - " + params);
        try {
            session = AppState.getInstance();
            HttpClient client = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(componentUrl);
            httppost.setHeader("Content-Type", contentType);
            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httppost.setHeader("platform", "ar");
                httppost.setHeader("app-version", "1.0.297.1");
                httppost.setHeader("subscriptionId", subscriptionId);

            }
            if (session.isEnabled())
                httppost.setHeader("accessToken", session.getMessage());

            if (params != null) {
                ByteArrayEntity ent = new ByteArrayEntity(params.getBytes("UTF8"));
                httppost.setEntity(ent);
            }

            HttpResponse response = ApacheInstrumentation.execute(client, httppost);
            HttpEntity entity = response.getEntity();
            return entity != null ? EntityUtils.toString(entity) : "";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * GET counterpart of postWithSubscription, with 10-second connect and read timeouts. It
     * returns null on any failure, including a response without an entity.
     */
    public String getWithSubscription(String componentUrl, String subscriptionId) {

        try {

            session = AppState.getInstance();
            String getResponse = null;
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);

            HttpClient client = new DefaultHttpClient(httpParams);
            HttpGet httpget = new HttpGet(componentUrl);

            if (componentUrl.contains(ServerConfig.BASE_URL)) {
                httpget.setHeader("platform", "ar");
                httpget.setHeader("app-version", "1.0.297.1");
                httpget.setHeader("subscriptionId", subscriptionId);
            }
            if (session.isEnabled())
                httpget.setHeader("accessToken", session.getMessage());

            HttpResponse response = ApacheInstrumentation.execute(client, httpget);
            HttpEntity entity = response.getEntity();
            getResponse = EntityUtils.toString(entity);
            return getResponse;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Downloads a JSON report from componentUrl and returns the bytes of the image stored at
     * lighthouseResult.audits.final-screenshot.details.data. No platform, version or token headers
     * are sent. The read timeout is 30000 ms against a 10000 ms connect timeout.
     */
    public byte[] fetchScreenshot(String componentUrl) {
        try {
            session = AppState.getInstance();
            HttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 30000);

            HttpClient client = new DefaultHttpClient(httpParams);
            HttpGet httpget = new HttpGet(componentUrl);

            HttpResponse response = ApacheInstrumentation.execute(client, httpget);
            HttpEntity entity = response.getEntity();
            String jsonString = EntityUtils.toString(entity); // Get json response

            JSONObject jsonObject = new JSONObject(jsonString);

            // Each getJSONObject throws a JSONException when its key is absent, so any missing
            // level ends in the catch and a null return.
            JSONObject lighthouseResult = jsonObject.getJSONObject("lighthouseResult");
            JSONObject audits = lighthouseResult.getJSONObject("audits");
            JSONObject finalScreenshotAudit = audits.getJSONObject("final-screenshot");
            JSONObject details = finalScreenshotAudit.getJSONObject("details");

            String imageString = details.optString("data");

            // Strips the data-URI prefix and maps the URL-safe characters '-' and '_' to '+' and
            // '/', so Base64.DEFAULT can decode text in either alphabet; for example "ab-_"
            // becomes "ab+/".
            imageString = imageString.replace("data:image/jpeg;base64,", "").replace("-", "+").replace("_", "/");


            // Malformed base64, for example bad padding, makes decode throw
            // IllegalArgumentException, which the catch turns into null.
            byte[] imageData = android.util.Base64.decode(imageString, android.util.Base64.DEFAULT);

            return imageData;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    // POST request that is sent with the DELETE method, so a DELETE can carry a body
    private class DeleteHttp extends HttpPost {
        public DeleteHttp(String componentUrl) {
            super(componentUrl);
        }

        /**
         * Overriding getMethod makes the request line read DELETE, while setEntity inherited from
         * HttpPost still lets deleteWithHeaders attach a body.
         */
        @Override
        public String getMethod() {
            return "DELETE";
        }
    }

}
