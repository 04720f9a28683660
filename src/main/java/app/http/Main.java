package app.http;

import java.net.InetSocketAddress;

/**
 * Starts the page host: {@code Main [host] [port]}, by default on 127.0.0.1:8080.
 * The page lists the parameter values of the request.
 */
public final class Main {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        new HttpServerHost(new InetSocketAddress(host, port), 0, '\0', (keyHigh, keyLow, parameters) -> parameters, 0, false);
    }
}
