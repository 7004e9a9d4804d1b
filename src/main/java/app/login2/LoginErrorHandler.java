/*
 * Turns a login error message into application events. handleMessage takes the code and message
 * from a JSONObject body's "error" and "message" keys, or otherwise from the body's string form
 * and the message type. It stores the body and any "url" in fields, then dispatches.
 * handleErrorCode matches codes as exact strings, so "011" and "11" differ, and codes it does not
 * list raise nothing.
 */
package app.login2;

import app.events.Facade;
import app.core.BaseEventHandler;
import app.mediator.ApplicationMediator;
import app.core.BridgeMessage;

import org.json.JSONObject;

public class LoginErrorHandler extends BaseEventHandler {
    /**
     * Refreshed from getFacade on every message, before dispatch.
     */
    Facade presenter;
    /**
     * Set when the body is JSON and null otherwise; codes "1" and "2" send it in place of the code
     * when it is present.
     */
    JSONObject errorBody = null;
    /**
     * Holds the body's "url" value, or null when the key is absent or the body is not JSON.
     */
    String errorUrl = null;

    // Maps server error codes to application events
    private void handleErrorCode(String code, String message) {
        switch (code) {
            case "0":
            case "23":
            case "29":
            case "30":
            case "31":
            case "35":
            case "36":
            case "51":
            case "52":
                this.presenter.sendEvent("LOGIN_SERVICE_ERROR", code);
                return;
            case "1":
            case "2":
                // Example: a body {"error":"2",...} sends the whole JSON object, while a plain "2"
                // body sends the string "2".
                if (this.errorBody != null) {
                    this.presenter.sendEvent("LOGIN_SERVICE_ERROR", this.errorBody);
                    return;
                } else {
                    this.presenter.sendEvent("LOGIN_SERVICE_ERROR", code);
                    return;
                }
            case "3":
                this.presenter.sendEvent("CLEAR_LIBRARY_CONTENT");
                return;
            case "6":
            case "28":
            case "53":
            case "55":
            case "56":
            case "57":
            case "58":
            case "59":
            case "60":
            case "61":
            case "62":
            case "138":
                this.presenter.sendEvent("HANDLE_ERROR_CODES", code);
                return;
            case "7":
            case "9":
                this.presenter.sendEvent("HANDLE_ERROR_CODES", code);
                return;
            // Raises the logout event and also calls the mediator directly; a mediator registered
            // under that name with another type would throw ClassCastException.
            case "-1":
                this.presenter.sendEvent("USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED");
                ((ApplicationMediator) this.presenter.getEventStrict("ApplicationMediator")).handleErrorCode("-1");
                return;
            case "19":
            case "20":
            case "21":
            case "32":
            case "34":
            case "39":
            case "40":
            case "43":
            case "113":
            case "127":
            case "1002":
                this.presenter.sendEvent("HANDLE_ERROR_CODES", code);
                return;
            // These codes also pass the message as a third argument.
            case "33":
            case "011":
            case "156":
                this.presenter.sendEvent("HANDLE_ERROR_CODES", code, message);
                return;
            case "002":
                this.presenter.sendEvent("HANDLE_ERROR_CODES", code, message);
                return;
            case "119":
            case "120":
                this.presenter.sendEvent("PUBLISH_BOOK_ERROR", code, message);
                return;
            // Goes through sendNotification rather than the facade, with the message before the
            // code.
            case "999":
                sendNotification("APPLICATION_VERSION_NOT_SUPPORTED", message, "999");
                return;
            default:
                return;
        }
    }

    @Override
    public void setFacadeName(String handlerName) {
        this.handlerName = handlerName;
    }

    @Override
    public void handleMessage(BridgeMessage msgObj) {
        String errorCode;
        String errorMsg;
        this.presenter = getFacade();
        // Runs before the try, so a null body throws NullPointerException out of handleMessage.
        errorCode = msgObj.getBody().toString();
        errorMsg = msgObj.getType();
        try {
            if (msgObj.getBody() instanceof JSONObject) {
                this.errorBody = (JSONObject) msgObj.getBody();
                // optString yields an empty string for a missing key, so a JSON body without
                // "error" falls to the default case and raises nothing.
                errorCode = this.errorBody.optString("error");
                errorMsg = this.errorBody.optString("message");
                if (this.errorBody.has("url")) {
                    this.errorUrl = this.errorBody.optString("url");
                } else {
                    this.errorUrl = null;
                }
            } else {
                this.errorBody = null;
                this.errorUrl = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The catch only logs, so dispatch still runs with whatever values were set before the
        // failure.
        handleErrorCode(errorCode, errorMsg);

    }
}
