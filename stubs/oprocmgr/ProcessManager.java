package oprocmgr;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the process manager that JServMonitor.shutdown asks to stop and kill JServ: it
 * prints the query of each request to /oprocmgr-service on a line and answers OK. It commands no
 * process. Start: java oprocmgr.ProcessManager <port>
 */
public class ProcessManager {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/oprocmgr-service", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                System.out.println(exchange.getRequestURI().getRawQuery());
                byte[] ok = "OK\n".getBytes();
                exchange.sendResponseHeaders(200, ok.length);
                OutputStream out = exchange.getResponseBody();
                out.write(ok);
                out.close();
            }
        });
        server.start();
    }
}
