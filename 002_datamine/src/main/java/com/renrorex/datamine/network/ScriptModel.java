/*
 * Runs a script on a server for one call over a socket. Both constructors send 9008, then 1018 and
 * the script path; the address constructor also opens the socket and leaves client null on
 * failure, which isInit reports. doData sends 1019, reads a status int, sends the arguments, reads
 * back a table and then closes the connection, so each instance handles one doData call. run and
 * main build sample arguments of many types and print the reply.
 */
package com.renrorex.datamine.network;

import com.quatafen.common.Logger;
import com.quatafen.dm.Table;

import java.math.BigDecimal;
import java.net.Socket;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScriptModel {

    private SocketClient client = null;

    /**
     * Uses a connection the caller already opened; a null sock makes sendInt throw a
     * NullPointerException, which is only logged.
     */
    public ScriptModel(SocketClient sock, String pyfile)
    {
        try {
            client = sock;
            client.sendInt(9008);
            client.sendInt(1018);
            client.sendString(pyfile);
        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
        }
    }

    public ScriptModel(String ip, int port, String  pyfile)
    {

        try {
            Socket socket = SocketClient.createSocket(ip, port);
            // Returning here leaves client null, so isInit returns false.
            if (socket == null || !socket.isConnected()) {
                Logger.error("socket connect false");
                return;
            }
            client = new SocketClient(socket);
            client.sendInt(9008);
            client.sendInt(1018);
            client.sendString(pyfile);
        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
        }
    }

    public boolean isInit()
    {
        return client != null;
    }

    public Object doData(Object[] objs)
    {
        // Returns false when the status is -1, null after an exception, and otherwise whatever
        // doReadTable reads, so callers have to check the type of the result.
        try {
            client.sendInt(1019);
            int nret = client.recvInt();
            // -1: script initialization failed, an error message follows
            if (nret == -1) {
                String sRet = client.recvString();
                ImInfoListener.setListenerString(sRet);
                return false;
            }


            if (objs == null) {
                // A null array is sent as the single int 0 in place of the objects.
                client.sendInt(0);
            }
            else {
                client.doSendObjects(objs);
            }

            Object ret = client.doReadTable();
            return ret;


        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
            return null;
        }
        finally {
            // Runs on every return path, including the -1 case, so no further request can go over
            // this connection.
            client.close();
        }

    }
    public void run() {
        try {
            Object[] objs = null;
            // One argument of each kind: null, boolean, int, long, double, BigDecimal, string, SQL
            // date, SQL time, Date, byte array and a three-row Table, filling all 12 slots.
            objs = new Object[12];
            objs[0] = null;
            objs[1] = true;
            objs[2] = 12345;
            objs[3] = 10737418240L;
            objs[4] = 123.45;
            objs[5] = new BigDecimal("123.456");
            objs[6] = "aaa中国123";
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd hh:mm:ss" );

            Date utilDate = new Date();
            java.sql.Date sqlDate = new java.sql.Date(utilDate.getTime());

            java.sql.Time sTime = new Time(utilDate.getTime());

            Timestamp timeNow = new Timestamp(utilDate.getTime());

            objs[7] = sqlDate;
            objs[8] = sTime;
            objs[9] = utilDate;
            String text = "李明";
            byte[] aaa = text.getBytes();
            // getBytes uses the platform default charset, so the bytes sent for this text depend
            // on the machine.
            objs[10] = text.getBytes();

            Table table = new Table(new String[]{"col1", "col2", "col3"});
            Object[] row = new Object[3];
            row[0] = "aaa";
            row[1] = 100;
            row[2] = "a100";
            table.newLast(row);
            row = new Object[3];
            row[0] = "bbb";
            row[1] = 200;
            row[2] = "b100";
            table.newLast(row);
            row = new Object[3];
            row[0] = "ccc";
            row[1] = 300;
            row[2] = "c100";
            table.newLast(row);

            objs[11] = table;
            Object result = doData(objs);

            System.out.println("result100 = "+ result);

        }
        catch (Exception e)
        {

            ImCommon.traceLog(e);
        }
    }

    public static void main(String[] args)
    {
        try {
            String pyfile = "c:/Program Files/raqsoft/renrorex/store/script/demo.py";
            String pythonIP = "localhost";
            // Connects and makes the sample call once; doData closes the connection afterwards.
            ScriptModel cls = new ScriptModel(pythonIP, 8510, pyfile);
            cls.run();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
