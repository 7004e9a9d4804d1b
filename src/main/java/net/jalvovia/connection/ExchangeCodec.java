package net.jalvovia.connection;

/** Encodes one HTTP request and decodes its response on an open connection. */
public interface ExchangeCodec {
}
