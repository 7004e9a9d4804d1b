/*
 * Mediator contract for a web reader page. It covers title, category and loading state, handling
 * named requests with JSON responses, connectivity, outgoing JSON messages and an error display.
 */
package app.web;

import app.core.Mediator;

import org.json.JSONObject;

public interface ReaderBridge extends Mediator {

    void setTitle3(String title);

    void setCategory(String category);

    void setLoading(boolean flag);

    boolean handleRequest(String name, JSONObject response, String result);

    String getPageUrl();

    void reload();

    boolean isOnline();

    void sendMessage(JSONObject data);

    void showError();

    void hideError();
}
