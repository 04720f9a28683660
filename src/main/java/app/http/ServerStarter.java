package app.http;

/**
 * Starts the HTTP server of the given host.
 */
class ServerStarter implements Runnable {

    final HttpServerHost host;

    ServerStarter(HttpServerHost host) { this.host = host; }

    @Override
    public void run() { host.server.start(); }
}
