/*
 * Serves every path of the mining HTTP server. A request body holds one serialized DMRequest,
 * which is read through a class-restricted object stream, passed with the caller's IP to
 * DMRequestProcessor, and answered with a serialized DMResponse. handle itself only filters two
 * paths and otherwise starts a new RequestHandlerThread per exchange, so processing runs off the
 * server's dispatch thread. The /shutdown path, accepted only from a loopback address, stops the
 * server, the Python service and the JVM. Action 26 differs: its headers go out before processing,
 * and the processor writes the file content to the response stream itself.
 */
package com.renrorex.datamine.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;

public class MiningHandler implements HttpHandler {

    /**
     * Used only by the /shutdown path, to stop the server this handler is registered on.
     */
    private HttpServer server;

    public MiningHandler(HttpServer server) {
        this.server = server;
    }

    /**
     * Reads requests with the classes that requests carry only: the server's own packages and the
     * JDK's values and collections.
     */
    private static ObjectInputStream newRequestStream(InputStream is) throws IOException {
        return new ObjectInputStream(is) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The regex strips array brackets and the L of object arrays:
                // "[Ljava.lang.String;" becomes "java.lang.String;" and passes the java.lang.
                // test, while a primitive array such as "[I" leaves "I", whose length of 1 lets it
                // through.
                String n = desc.getName().replaceFirst("^\\[+L?", "");
                // Any other name is refused before its class is loaded, so readObject fails with
                // InvalidClassException and run answers with an error response.
                if (n.length() > 1 && !n.startsWith("com.renrorex.datamine.") && !n.startsWith("com.quatafen.")
                        && !n.startsWith("java.lang.") && !n.startsWith("java.util.") && !n.startsWith("java.math.")
                        && !n.startsWith("java.sql.")) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in request");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        URI uri = httpExchange.getRequestURI();

        String path = uri.getPath();
        if (path.equals("/favicon.ico")) {
            return;
        }

        if (path.equals("/shutdown")) {
            // Non-loopback callers get 403 with length -1, meaning no body, and the server keeps
            // running.
            if (!httpExchange.getRemoteAddress().getAddress().isLoopbackAddress()) {
                httpExchange.sendResponseHeaders(403, -1);
                httpExchange.close();
                return;
            }
            // 关闭服务
            server.stop(2);
            // 同时关闭python服务
            PythonServerManager.stopPythonServer();
            // stop(2) waits up to two seconds for exchanges in progress, then the Python service
            // is stopped and the process exits without sending a response.
            System.exit(0);
            return;
        }

        // One new thread per request; that thread closes the exchange through the response stream.
        RequestHandlerThread ht = new RequestHandlerThread(httpExchange);
        ht.start();
    }

    private class RequestHandlerThread extends Thread {
        private HttpExchange httpExchange;

        public RequestHandlerThread(HttpExchange exchange) {
            this.httpExchange = exchange;
        }

        public void run() {
            DMResponse res = null;
            InputStream is = null;
            DMRequest req = null;
            OutputStream os = null;
            try {
                is = httpExchange.getRequestBody();
                // A body with an unexpected class, or one that is not a serialized object, throws
                // here; req stays null and the catch below builds an error response.
                ObjectInputStream oos = newRequestStream(is);
                req = (DMRequest) oos.readObject();
                String ip = httpExchange.getRemoteAddress().getAddress().getHostAddress();
                // action 26 writes the file straight to the response stream
                if (req.getAction() == 26) {
                    // For action 26, the Content-Length is the named file's size and the response
                    // stream reaches the processor through the "os" parameter, so headers are
                    // fixed before processing; File.length gives 0 for a missing file, which
                    // sendResponseHeaders takes as a chunked body.
                    String readFile = (String) req.getParam("fileName");
                    File f = new File(readFile);
                    httpExchange.sendResponseHeaders(200, f.length());
                    os = httpExchange.getResponseBody();
                    req.setParam("os", os);
                }
                res = DMRequestProcessor.process(req, ip);
            } catch (Throwable t) {
                // Any throwable, Errors included, becomes a response whose error holds the
                // throwable's message.
                DMUtils.error(t);
                if (res == null) {
                    res = new DMResponse();
                }
                res.setError(t.getMessage());
            } finally {
                try {
                    // Failures on close, including is never having been assigned, are ignored.
                    is.close();
                } catch (Exception e) {
                }
            }

            try {
                // A null req means reading failed, so the error response is still serialized; for
                // action 26 nothing is written here because the file already went to the stream,
                // and a processing error then reaches only the log.
                if (req == null || req.getAction() != 26) {
                    httpExchange.sendResponseHeaders(200, 0); // 0: chunked body of unknown length
                    os = httpExchange.getResponseBody();
                    ObjectOutputStream oos = new ObjectOutputStream(os);
                    oos.writeObject(res);
                }
            } catch (Throwable t) {
                DMUtils.error(t);
            } finally {
                try {
                    // Closing the response stream ends the exchange; this also runs for action 26,
                    // whose stream the processor wrote to.
                    os.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Repeats RequestHandlerThread's read, process and reply steps for one exchange.
     */
    private class HandlerThread extends Thread {
        private HttpExchange httpExchange;

        public HandlerThread(HttpExchange exchange) {
            this.httpExchange = exchange;
        }

        public void run() {
            DMResponse res = null;
            InputStream is = null;
            DMRequest req = null;
            OutputStream os = null;
            try {
                is = httpExchange.getRequestBody();
                ObjectInputStream oos = newRequestStream(is);
                req = (DMRequest) oos.readObject();
                String ip = httpExchange.getRemoteAddress().getAddress().getHostAddress();
                if (req.getAction() == 26) {
                    String readFile = (String) req.getParam("fileName");
                    File f = new File(readFile);
                    httpExchange.sendResponseHeaders(200, f.length());
                    os = httpExchange.getResponseBody();
                    req.setParam("os", os);
                }
                res = DMRequestProcessor.process(req, ip);
            } catch (Throwable t) {
                DMUtils.error(t);
                if (res == null) {
                    res = new DMResponse();
                }
                res.setError(t.getMessage());
            } finally {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }

            try {
                if (req.getAction() != 26) {
                    httpExchange.sendResponseHeaders(200, 0); // 0: chunked body of unknown length
                    os = httpExchange.getResponseBody();
                    ObjectOutputStream oos = new ObjectOutputStream(os);
                    oos.writeObject(res);
                }
            } catch (Throwable t) {
                DMUtils.error(t);
            } finally {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
