/*
 * OkHttp interceptor that opens the exchange for a request. It takes the exchange finder from the
 * chain, asks it for a codec, and passes the request, finder, codec and connection on. The chain
 * is cast to InterceptorChain and must be one.
 */
package net.jalvovia;

import net.jalvovia.chain.InterceptorChain;
import net.jalvovia.connection.ExchangeCodec;
import net.jalvovia.connection.ExchangeFinder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class BridgeInterceptor implements Interceptor {

    public final OkHttpClient client;

    public BridgeInterceptor(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Response intercept(Chain chain) {
        InterceptorChain realChain = (InterceptorChain) chain;
        Request request = realChain.request();
        ExchangeFinder exchange = realChain.allocation();
        // Only GET skips the extensive health checks; any other method, such as POST, asks for
        // them.
        boolean doExtensiveHealthChecks = !request.method().equals("GET");
        ExchangeCodec codec = exchange.newCodec(client, chain, doExtensiveHealthChecks);
        return realChain.proceed(request, exchange, codec, exchange.connection());
    }
}
