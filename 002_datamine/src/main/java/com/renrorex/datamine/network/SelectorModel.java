package com.renrorex.datamine.network;

import com.quatafen.common.Logger;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

/**
 * feature selector class
 */
public class SelectorModel extends Thread {
    private SocketClient client = null;
    private ImHelpThread helpThread = null;
    private String initString;
    private HashMap<String, Object> params;
    /**
     * Stays true unless setParam gets a reply other than 1 or fails. This means preNetWork sends
     * the start code even when setParam was never called.
     */
    private boolean sendFlag = true;
     /**
     * feature selector class
     */
    public SelectorModel()
    {
        // Leaves client and helpThread null, so isInit() reports false.
        params = new HashMap<String, Object>();
    }

    /**
     * connect to the server and register the selector
     * @param ip
     * @param port
     */
    public SelectorModel(String ip, int port)
    {
        Socket socket = null;
        try {
            params = new HashMap<String, Object>();
            // The helper is created before the socket because its uuid is sent right after the
            // protocol code.
            helpThread = new ImHelpThread(ip, port, 9015);
            socket = SocketClient.createSocket(ip, port);
            if (socket == null || !socket.isConnected()) {
                Logger.error("Selector socket connect false");
                return;
            }
            client = new SocketClient(socket);
            client.sendInt(9014);// protocol
            client.sendString(helpThread.getUuid());
        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
        }
    }

    /**
     * if socket connect is init
     * @return if socket connected
     */
    public boolean isInit()
    {
        return client != null;
    }

    /**
     * set feature selector arguments
     * @param jsonFile
     * @param infolistener
     */
    public void setParam(String jsonFile, InfoListener infolistener)
    {
        try {
            // The listener is installed first, so errors raised in this call go to the
            // listener passed by the caller.
            ImInfoListener.setInfoListener(infolistener);
            params.clear();
            params.put("json_file", jsonFile);
            // The order is fixed: request code, then the helper flag string is read back, then the
            // parameter map goes out, then an int reply comes in.
            client.sendInt(1000);
            String helpFlagStr = client.recvString();
            helpThread.setHelpFlag(helpFlagStr);
            client.sendMap(params);
            int nRet = client.recvInt();
            sendFlag = (nRet==1);
        }
        catch (Exception e)
        {
            sendFlag = false;
            String info = DMUtils.getThrowableString(e);
            ImInfoListener.setListenerString(info);
        }
    }

    /**
     * start helper thread
     */
    public void preNetWork()
    {
        try {
            // A Thread can be started only once. A second call throws IllegalThreadStateException,
            // which is reported to the listener.
            helpThread.start();
            // Gives the helper thread a fixed two-second head start before the start code is sent.
            Thread.sleep(2000);
            if (sendFlag)
                client.sendInt(1017);
        }
        catch (Exception e)
        {
            String info = DMUtils.getThrowableString(e);
            ImInfoListener.setListenerString(info);
        }

    }
     /**
     * dispatch socket message
     */
    public void working()
    {
        int reqType = 0;
        InputStream inStream = client.getNetInputStream();
        OutputStream  outStream = client.getNetOutputStream();
        boolean bLoop = true;

        try {
            client.sendString(initString);
            while (bLoop) {
                reqType = client.recvInt();
                // Codes other than these two are skipped and reading goes on.
                switch (reqType) {
                    case 1997:
                        // end of protocol, acknowledge it
                        DataType.writeInt(outStream, 1997);
                        bLoop = false;
                        break;
                    case 8005:
                        // info message
                        String resultInfo = client.recvString();
                        ImInfoListener.setListenerString(resultInfo);
                        break;
                }

            }
        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
        }
        finally {
            try {
                // After this, client is null, so setModelBuildBreak throws a NullPointerException
                // that is caught and reported to the listener.
                client.close();
                client = null;
            }
            catch (Exception e)
            {
                ImCommon.traceLog(e);
            }
        }
    }

     /**
     * terminate model building
     */
    public void setModelBuildBreak()
    {
        try {
            client.sendInt(1011);
        }
        catch (Exception e)
        {
            String info = DMUtils.getThrowableString(e);
            ImInfoListener.setListenerString(info);
        }
    }
     /***
     * working thread
     */
    @Override
    public void run()
    {
        // preNetWork must run before working(), which sends initString and then reads replies
        // until the end code.
        preNetWork();
        working();
        synchronized (this) {
            this.notifyAll();
        }
    }
    public static void main(String[] args)
    {
        try {
            SelectorModel cls = new SelectorModel("localhost", 8510);
            cls.setParam("D:/dev/workspace/pyjava/RenrorexCli/config/feature_selection.json", null);
            cls.start();
            synchronized(cls) {
                while (cls.isAlive())
                    cls.wait();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
