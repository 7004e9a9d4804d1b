package net.jalvovia.chain;

import net.jalvovia.connection.ExchangeCodec;
import net.jalvovia.connection.ExchangeFinder;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** An interceptor chain that carries the exchange of its call and can pass an opened codec down the chain. */
public interface InterceptorChain extends Interceptor.Chain {

    /** The exchange that finds and holds this call's connection. */
    ExchangeFinder allocation();

    /** Runs the rest of the chain for request over the given exchange, codec and connection. */
    Response proceed(Request request, ExchangeFinder exchange, ExchangeCodec codec, Connection connection);
}
