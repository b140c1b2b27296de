// Stand-in for the Jalrolio analytics gateway (a remote service, not rebuilt here): records the raw
// query of each GET /gw?... in arrival order and answers with the status the caller chose.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class GatewayServer {
    private final HttpServer server;
    private final List<String> queries = new ArrayList<>();
    private volatile int status = 200;

    /** port 0 picks a free port */
    public GatewayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/gw", exchange -> {
            synchronized (queries) {
                queries.add(exchange.getRequestURI().getRawQuery());
                queries.notifyAll();
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    public GatewayServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** the value for JalrolioThread.alternateGateway */
    public String url() {
        return "http://localhost:" + port() + "/gw?";
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> queries() {
        synchronized (queries) {
            return new ArrayList<>(queries);
        }
    }

    /** waits up to timeoutMillis until at least n queries arrived; returns those received */
    public List<String> await(int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (queries) {
            while (queries.size() < n && System.currentTimeMillis() < end) {
                queries.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(queries);
        }
    }
}
