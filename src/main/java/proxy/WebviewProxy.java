package proxy;

import com.tordenex.main.OpenPageApplication;
import com.tordenex.webview.WebviewActivity;

import org.json.JSONException;
import org.json.JSONObject;

import app.book.data.LrsSyncManager;
import app.book.data.UserProxy;
import app.book.reader.NetworkUtils;
import app.core.BasePresenter;
import app.core.ServiceLocator;
import app.events.Facade;
import app.reader.ReaderDataProvider;

/** Model behind the in-app web view screen: answers its JS bridge about connectivity and tracking. */
public class WebviewProxy extends BasePresenter implements ReaderDataProvider {

    private WebviewActivity activity;

    public WebviewProxy(String name) {
        super(name);
    }

    public void setActivity(WebviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public Boolean getConnectionStatus() {
        return activity != null && NetworkUtils.getNetworkState(activity) != NetworkUtils.disconnectedState;
    }

    /** The signed-in user's id and name, which the page attaches to its tracking events. */
    @Override
    public String getTrackingInfo() {
        JSONObject info = new JSONObject();
        Facade facade = ServiceLocator.getInstance();
        try {
            if (facade.hasModel("USER_PROXY")) {
                UserProxy userProxy = (UserProxy) facade.getModelStrict("USER_PROXY");
                if (userProxy.getUserData() != null) {
                    info.put("userId", userProxy.getUserData().getUserId());
                    info.put("userName", userProxy.getUserData().getName());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info.toString();
    }

    /** Hands a page event to the analytics model, when the bookshelf has registered it. */
    @Override
    public void trackEvent(String data) {
        Facade facade = ServiceLocator.getInstance();
        if (activity == null || !facade.hasModel("ANALYTICS_PROXY")) {
            return;
        }
        try {
            LrsSyncManager analytics = (LrsSyncManager) facade.getModelStrict("ANALYTICS_PROXY");
            analytics.logAnalyticsEvent(new JSONObject(data), (OpenPageApplication) activity.getApplication());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
