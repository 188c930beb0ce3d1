/*
 * Holds one process-wide HTTP server in static fields. startServer binds it on the configured port
 * with MiningHandler for every path and starts a CleanSessionThread. stopServer clears all
 * sessions and either stops that server or, when this process holds none, requests the /shutdown
 * path on localhost. setPort and setMaxLinks change only the values used by the next startServer.
 */
package com.renrorex.datamine.server;

import com.quatafen.common.Logger;
import com.sun.net.httpserver.HttpServer;
import com.renrorex.datamine.resources.IdeMessage;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;

public class MiningServer {
    /**
     * Passed as the listen backlog to HttpServer.create.
     */
    private static int maxLinks = 100;
    private static int port = 7077;
    private static HttpServer httpServer;
    private static CleanSessionThread cleanSessionThread;

    public static void setPort(int p) {
        port = p;
    }

    public static void setMaxLinks(int max) {
        maxLinks = max;
    }

    public static void startServer() throws Exception {
        // A second call while a server is held does nothing, even if the port has changed since.
        if (httpServer != null) {
            return;
        }

        InetSocketAddress inetSock = new InetSocketAddress(port);
        httpServer = HttpServer.create(inetSock, maxLinks);
        httpServer.createContext("/", new MiningHandler(httpServer));
        // A null executor leaves the server on its default executor, which runs handle on the
        // server's own thread.
        httpServer.setExecutor(null);
        httpServer.start();

        cleanSessionThread = new CleanSessionThread();
        cleanSessionThread.start();
        Logger.info(IdeMessage.get().getMessage("miningserver.startonport", port + ""));
    }

    public static void stopServer() {
        DMSessions.clearAll();

        if (httpServer != null) {
            httpServer.stop(2);
            httpServer = null;
            cleanSessionThread.shutDown();
        } else {
            // server runs in another process: ask it to shut down
            String surl = "http://localhost:" + port + "/shutdown";
            try {
                URL url = new URL(surl);
                // Opening the stream sends the GET; any failure, such as no server on that port,
                // is ignored.
                InputStream is = url.openStream();
                is.close();
            } catch (Throwable t) {
            }
        }
    }

    public static void main(String[] args) {
        try {
            MiningServer.startServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
