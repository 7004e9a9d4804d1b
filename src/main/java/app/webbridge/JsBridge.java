/*
 * Connects a WebView page to native code. Methods marked @JavascriptInterface take calls from the
 * page and switch on a numeric action or data type. Each case either answers through a JavaScript
 * callback or passes the work to the reader controller, the data provider or the bookshelf
 * mediator found through ServiceLocator. Replies are made by loading javascript: URLs on the UI
 * thread through the stored activity. One shared instance is created by init and read through
 * getInstance, and setReaderView, setDataHandler, setBookInfo and setData fill the fields that the
 * actions read.
 */
package app.webbridge;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.tordenex.webview.WebviewActivity;

import app.storage.Settings2;

import app.core.Mediator;

import app.core.ServiceLocator;

import app.bookshelf3.BookshelfMediator;

import app.util2.AppConstants;

import app.reader.ReaderDataProvider;

import jsbridge.ReaderController;

import jsbridge.ReaderJsBridge;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

@Instrumented
public class JsBridge {

	private static JsBridge instance = null;
	/**
	 * Static, so it is shared by all instances; only the first init call sets it.
	 */
	private static Activity activity;
	private WebView webView = null;
	private String cachedData;
	private ReaderDataProvider dataHandler;

	private ReaderController readerView;
	private String bookId;
	private String bookName;

	public JsBridge(WebView webView) {
		this.webView = webView;
	}

	/**
	 * Uses the platform default charset for the decoded bytes. Any exception is logged and null is
	 * returned.
	 */
	private String decodeBase64(String s) {
		String result = null;
		try {
			byte[] EncodedB = s.getBytes("UTF-8");
			byte[] FinalB = Base64.decodeBase64(EncodedB);
			result = new String(FinalB);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Later calls are ignored until reset clears instance; reset does not clear activity.
	 */
	public static void init(WebView webView, Activity activity) {
		if (instance == null) {
			instance = new JsBridge(webView);
			JsBridge.activity = activity;
		}
	}

	/**
	 * The UTF-8 bytes are Base64-encoded, then escaped so the text can sit inside a single-quoted
	 * JavaScript string.
	 */
	private String encodeBase64(String s) {
		byte[] encoded = null;
		try {
			encoded = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return StringEscapeUtils
				.escapeJavaScript(new String(Base64.encodeBase64(encoded)));
	}

	public static JsBridge getInstance() {
		return instance;
	}

	private void sendResponseToJs(final String callbackId, String data,
			boolean result) {
		final String encodedData = encodeBase64(data);
		final String encodedCallbackId = StringEscapeUtils
				.escapeJavaScript(callbackId);
		// loadUrl is called on the UI thread, so the call is posted through the activity.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The boolean is written into the script as the quoted text 'true' or 'false'.
				webView.loadUrl("javascript:handleResponseFromTPCommImpl('"
						+ encodedCallbackId + "', '" + encodedData + "', '" + result
						+ "');");
			}
		});
	}

	private void respondWithVersion(JSONObject parameters, String callbackId) {
		// check version here
		try {
			// Without a version key no reply is sent. A matching version echoes the parameters
			// with true, and any other version echoes them with false.
			if (parameters.has("version")) {
				if (parameters.getString("version").equals(
						AppConstants.appVersion)) {
					sendResponseToJs(callbackId,
							JSONObjectInstrumentation.toString(parameters), true);

				} else
					sendResponseToJs(callbackId,
							JSONObjectInstrumentation.toString(parameters), false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called only from updateData with actionType 104. Type 28 hands the data to the bookshelf
	 * mediator on the UI thread when it is registered, and type 20 passes it to the reader view as
	 * analytics text.
	 */
	private void dispatchAction(int dataType, final JSONObject data) {
		switch (dataType) {

		case 28:
			final ServiceLocator locator = ServiceLocator.getInstance();

			if (locator
					.hasEvent("BookshelfViewMediator")) {

				activity.runOnUiThread(new Runnable() {
					public void run() {

						((BookshelfMediator) locator
								.getEventStrict("BookshelfViewMediator"))
								.trackReadingSession(data);
					}
				});

			}
			Log.d("GAData", "Parameters:" + data);
			break;

		case 20:
			readerView
					.sendTrackingData(
							"analytics",
							data instanceof JSONObject ? JSONObjectInstrumentation
									.toString(data) : data.toString());
			break;

		default:
			break;
		}

	}

	public void setReaderView(Mediator readerView) {

		// The mediator passed in has to be a ReaderController, or the cast throws
		// ClassCastException.
		this.readerView = (ReaderController) readerView;
	}

	@JavascriptInterface
	public void closeWebview() {
		activity.finish();
	}

	@JavascriptInterface
	public void exec(int actionType, String callbackId, String encodedData)
			throws JSONException {
		String decodedData = decodeBase64(encodedData);
		// Parameters arrive Base64-encoded here, unlike getData and performAction, which take
		// plain JSON. An empty decoded string gives null parameters.
		JSONObject parameters = !decodedData.equals("") ? new JSONObject(
				decodedData) : null;
		switch (actionType) {
		case 7001: {
			respondWithVersion(parameters, callbackId);
			break;
		}
		case 7003:
			closeWebview();
			break;
		case 7005:
			// Replies with the text last stored by setData.
			sendResponseToJs(callbackId, cachedData, true);
			break;

		case 7004:
			// Replies with a JSON object of the form {"status": true|false}.
			Boolean status = dataHandler.getConnectionStatus();
			JSONObject result = new JSONObject();
			result.put("status", status);
			sendResponseToJs(callbackId,
					JSONObjectInstrumentation.toString(result), true);
			break;
		case 102:
			sendResponseToJs(callbackId, "ReaderMobile",
					true);
			break;
		case 7006:
			sendResponseToJs(callbackId, dataHandler.getTrackingInfo(), true);
			break;
		case 7002:
			dataHandler
					.trackEvent(parameters instanceof JSONObject ? JSONObjectInstrumentation
							.toString(parameters) : parameters.toString());
			break;
		default:
			break;
		}
	}

	/**
	 * The next init then builds a fresh instance.
	 */
	public void reset() {
		instance = null;
	}

	@JavascriptInterface
	public void getData(String data) throws JSONException {
		// The page sends plain JSON carrying dataType and the callback id.
		JSONObject parameters = !data.equals("") ? new JSONObject(data) : null;
		int dataType = parameters.optInt("dataType");
		final String callbackId = parameters.optString("id");
		Log.d("reader", "getData:" + dataType);
		switch (dataType) {

		case 100:
			this.sendDataCallback(callbackId, cachedData);
			break;

		case 101:
			Boolean status = dataHandler.getConnectionStatus();
			JSONObject result = new JSONObject();
			result.put("status", status);
			this.sendDataCallback(callbackId,
					JSONObjectInstrumentation.toString(result));
			break;

		case 102:
			this.sendDataCallback(callbackId,
					"ReaderMobile");
			break;
		// Six data types share one path: stringParams, the callback id and the book name from
		// setBookInfo go to the reader view.
		case 154:
		case 155:
		case 156:
		case 157:
		case 158:
		case 159: {
			String stringParams = parameters.optString("stringParams");
			readerView.submitRequest(stringParams, callbackId,
					this.bookName);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Escaping is done inside the runnable, on the UI thread, before the page's
	 * handleGetDataCallBack is called.
	 */
	public void sendDataCallback(final String callbackId, final String data) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String encodedData = StringEscapeUtils.escapeJavaScript(data);
				final String encodedCallbackId = StringEscapeUtils
						.escapeJavaScript(callbackId);
				webView.loadUrl("javascript:handleGetDataCallBack('" + encodedCallbackId
						+ "', '" + encodedData + "');");
			}
		});
	}

	public void notifyJsObservers(final String eventName, final String data) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String encodedData = StringEscapeUtils.escapeJavaScript(data);
				webView.loadUrl("javascript:notifyJSObservers('" + eventName + "', '"
						+ encodedData + "');");
			}
		});
	}

	public void sendNativeResponse(final String data, final int actionType) {

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String encodedData;
				// Base64 output holds only letters, digits, +, / and =, so it needs no escaping
				// inside the quotes. Other action types get the raw text escaped.
				if (actionType == 1004) {
					// plain Base64, not escaped for JavaScript
					byte[] encoded = null;
					try {
						encoded = data.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					encodedData = new String(Base64.encodeBase64(encoded));
				} else {
					encodedData = StringEscapeUtils.escapeJavaScript(data);
				}
				webView.loadUrl("javascript:handleResponseFromNative('" + actionType
						+ "', '" + encodedData + "');");

			}
		});
	}

	/**
	 * Sends {"status": ...} to page observers under the event name connectionChange.
	 */
	public void notifyConnectionChange(Boolean status) {
		JSONObject result = new JSONObject();
		try {
			result.put("status", status);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.notifyJsObservers("connectionChange",
				JSONObjectInstrumentation.toString(result));
	}

	/**
	 * bookName feeds the reader requests in getData, and bookId is used for the bookshelf launches
	 * in performAction.
	 */
	public void setBookInfo(String id, String name) {

		this.bookId = id;
		this.bookName = name;

	}

	@JavascriptInterface
	public void performAction(int dataType, String data) throws JSONException {

		JSONObject parameters = !data.equals("") ? new JSONObject(data) : null;
		switch (dataType) {

		case 148: {
			// Reads attemptId from the nested JSON text in stringParams, closes the activity
			// quietly, and forwards stringParams to the reader bridge's page observers as
			// quizJumpToLesson. It then keeps attemptId in Settings2.lastError.
			String stringParams = parameters.getString("stringParams");
			JSONObject jsonSrings = new JSONObject(stringParams);
			String attemptId = jsonSrings.getString("attemptId");
			((WebviewActivity) activity).clearAndFinishSilently();
			ReaderJsBridge.getInstance().notifyJSObservers(
					"quizJumpToLesson", stringParams);
			Settings2.lastError = attemptId;
			break;
		}
		case 147: 
			// Reads testId from the nested stringParams JSON and asks the reader view to fetch
			// those quiz sections.
			String stringParams = parameters.getString("stringParams");
			JSONObject jsonSrings = new JSONObject(stringParams);
			String testId = jsonSrings.getString("testId");
			readerView.fetchEolQuizSections(testId);
			break;

		case 150:
			// With a reader view the session is cleared; otherwise the bookshelf mediator prepares
			// the reader for bookId.
			if (readerView != null) {
				readerView.clearReadingSession();
			} else {
				((BookshelfMediator) ServiceLocator.getInstance()
						.getEventStrict("BookshelfViewMediator"))
						.prepareReader(bookId);
			}
			break;
			
		case 151:
			// Either branch is followed by clearAndFinish on the activity.
			if (readerView != null) {
				readerView.reportPspState();
			} else {
				// Means called from an activity directly .
				final ServiceLocator locator = ServiceLocator.getInstance();
				if (locator
						.hasEvent("BookshelfViewMediator")) {

					activity.runOnUiThread(new Runnable() {
						public void run() {

							((BookshelfMediator) locator
									.getEventStrict("BookshelfViewMediator"))
									.launchBookPsp(((JsBridge.this).bookId));
						}
					});

				}
			}
			((WebviewActivity) activity).clearAndFinish();
			break;

		case 152:
			// The bookshelf launches the book only when no reader view is set; the activity is
			// closed in both cases.
			if (readerView == null) {
				final BookshelfMediator bookshelf = (BookshelfMediator) ServiceLocator
						.getInstance().getEventStrict("BookshelfViewMediator");
				activity.runOnUiThread(new Runnable() {
					public void run() {
						bookshelf.launchBook((JsBridge.this).bookId);
					}
				});
			}
			((WebviewActivity) activity).clearAndFinish();
			break;

		case 1004:
			// The raw data string goes to trackEvent, not the parsed parameters.
			dataHandler
					.trackEvent(data);
			break;


		default:
			break;
		}

	}

	public void setData(String data) {
		// Cached text that is returned for exec action 7005 and getData type 100.
		cachedData = data;
	}

	public void setDataHandler(ReaderDataProvider readerWebViewController) {
		dataHandler = readerWebViewController;
	}

	@JavascriptInterface
	public void showLog(String message) {
		Log.d("JSLogs", message);

	}

	@JavascriptInterface
	public void updateData(String data) {
		// Unparsable JSON is only logged, and parameters stays null.
		JSONObject parameters = null;
		if (!data.equals("")) {
			try {
				parameters = new JSONObject(data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		int dataType = parameters.optInt("dataType");
		int actionType = parameters.optInt("actionType");

		JSONObject condition = new JSONObject();
		try {
			String stringParams = parameters.optString("stringParams");
			// condition stays an empty object when stringParams is missing or unparsable, because
			// optString gives "" for a missing key and "" fails to parse.
			condition = new JSONObject(stringParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("reader", "actiontypeupdatedata:" + actionType);
		// Only actionType 104 does anything; every other value is ignored.
		switch (actionType) {
		case 104:
			this.dispatchAction(dataType, condition);
			break;
		}
	}

}
