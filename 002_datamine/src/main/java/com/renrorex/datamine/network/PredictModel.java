/*
 * Runs one prediction job over a socket on its own thread. The constructor connects and sends
 * 9007, and a setter must then fill the shared params and data maps before start(): the setParam
 * overloads write the table to a file and record only json_file, while the setParamData overloads
 * add json_content and keep the table in data. run() sends the request, then working() reads
 * replies until 1997, storing any result table for getTableResult, and finally calls notifyAll on
 * this object for threads waiting on it.
 */
package com.renrorex.datamine.network;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatafen.common.Logger;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.FileCursor;
import com.renrorex.datamine.DMCTable;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * Extends Thread so the request and the blocking receive loop run off the caller's thread; callers
 * wait on this instance, which run() notifies at the end.
 */
public class PredictModel extends Thread {

    /**
     * Stays null when the connection fails; process, processData and working then fail inside
     * their try blocks and only log, while setWorkingBreak checks for null.
     */
    private SocketClient client = null;
    private ObjectMapper mapper = null;
    /**
     * Each setter clears this first, so only the last setter's keys are sent; run() tests it for
     * json_content to choose the send path.
     */
    private HashMap<String, Object> params = null;
    /**
     * Holds table_data (a DMCTable or a Table) and optional table_cols for processData; the
     * setParam overloads do not clear it.
     */
    private HashMap<String, Object> data = null;
    private ImFileUtils fileUtils = null;
    /**
     * Null until a 1012 message arrives in working(); a later 1012 replaces an earlier result.
     */
    private Table result = null;

    public PredictModel(String ip, int port)
    {
        params = new HashMap<String, Object>();
        data = new HashMap<String, Object>();
        Socket socket = null;
        try {
            socket = SocketClient.createSocket(ip, port);
            if (socket == null || !socket.isConnected()) {
                Logger.error("socket connect false");
                return;
            }
            client = new SocketClient(socket);
            // First value written on the new connection, ahead of every request that process or
            // processData sends later.
            client.sendInt(9007);
            mapper = new ObjectMapper(new MessagePackFactory());
            // With AUTO_CLOSE_SOURCE off, a parser does not close the stream it reads from.
            mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
            fileUtils = new ImFileUtils(client);
        }
        catch (Exception e)
        {
            // Errors are only logged and the object is still built, possibly with client or
            // fileUtils left null.
            ImCommon.traceLog(e);
        }
    }

    public Table getTableResult() {
        return result;
    }

    /**
     * set predict json file arguments
     * @param jsonFile
     * @param table
     * @param dstFile
     * @param opt
     * @param charset
     * @param cols
     */
    public void setParam(String jsonFile, DMCTable table, String dstFile, String opt, String charset, List<String> cols)
    {
        // Writes the table to dstFile and puts only json_file in params, so run() takes the
        // process() path; a name containing .csv goes through exportSel with charset and opt (c
        // when opt is null or empty), any other name through doDmcToMsgpack.
        try {
            params.clear();
            params.put("json_file", jsonFile);
            if (opt == null || opt.isEmpty())
                opt = "c";
            if (table != null) {
                // Matching is by substring, so a name such as out.csv.bak also takes the CSV
                // branch; a null dstFile throws, and the exception is only logged.
                if (dstFile.indexOf(".csv") >= 0) {
                    FileObject fo = new FileObject(dstFile, charset, null, null);
                    // cols must be an ArrayList or null, otherwise the cast throws
                    // ClassCastException, which is only logged.
                    table.exportSel(fo, (ArrayList<String>) cols, opt);
                }
                else {
                    fileUtils.doDmcToMsgpack(table, dstFile, cols);
                }
                File file = new File(dstFile);
                // A missing output file is reported to the listener rather than thrown.
                if (!file.exists())
                    ImInfoListener.setListenerString(String.format("File: %s not existed ", dstFile));
            }
            else {
                ImInfoListener.setListenerString("predict table is null");
            }
        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
        }
        finally {
            try {
                // The table is closed in every case, even after a failed export, so the caller
                // cannot use it afterwards.
                if (table != null)
                    table.close();
            }
            catch (IOException e)
            {
                ImCommon.traceLog(e);
            }
        }
    }


    /**
     * set predict json configure content and input data
     * @param jsonObject
     * @param table
     * @param cols
     */
    public void setParamData(JSONObject jsonObject, DMCTable table, List<String> cols)
    {
        // The json_path value becomes json_file and the rest of the object, with null values kept
        // by WriteMapNullValue, becomes json_content; the table and columns go into data for
        // processData.
        try {
            params.clear();
            data.clear();
            // A missing key is only logged; json_file is then stored as null and the call goes on.
            if (!jsonObject.containsKey("json_path")) {
                Logger.error("jsonfile not existed!");
            }
            params.put("json_file", jsonObject.get("json_path"));
            // Removing the key changes the caller's object, so a second call with the same object
            // finds no json_path.
            jsonObject.remove("json_path");

            params.put("json_content", JSONObject.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue));
            data.put("table_data", table);
            data.put("table_cols", cols);
            // A null table is still stored; processData then sends no table, because null fails
            // both instanceof checks.
            if (table == null)
                ImInfoListener.setListenerString("predict table is null");
        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
        }

    }

    /**
     * set predict json configure content and input data
     * @param jsonObject
     * @param table
     */
    public void setParamData(JSONObject jsonObject, Table table)
    {
        // Same steps as the DMCTable overload but with no try block, so exceptions such as one
        // from a null jsonObject reach the caller, and data gets no table_cols.
        params.clear();
        data.clear();
        if (!jsonObject.containsKey("json_path")) {
            Logger.error("jsonfile not existed!");
        }
        params.put("json_file", jsonObject.get("json_path"));
        jsonObject.remove("json_path");
        params.put("json_content", JSONObject.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue));
        data.put("table_data", table);

    }

    /**
     * set predict json configure and predict file
     * @param jsonFile
     * @param table
     * @param dstFile
     */
    public void setParam(String jsonFile, Table table, String dstFile)
    {
        // Only json_file is recorded; the table is saved through fileUtils, which exists only if
        // the constructor got far enough to create it.
        params.clear();
        params.put("json_file", jsonFile);
        if (fileUtils != null)
            fileUtils.saveTableFile(table, dstFile);
        else
            Logger.error("socket connect false");

    }

    /***
     * predict run using json string content and table data
     */
    public void processData()
    {
        try {
            client.sendInt(1013);
            client.sendMap(params);
            Object tableData = data.get("table_data");
            // Columns apply only to a DMCTable; a missing or empty list selects the sendTablePack
            // overload without a column list.
            if (data.containsKey("table_data")) {
                if (tableData instanceof DMCTable){
                    Object colsObj = data.get("table_cols");
                    List<String> cols = (List<String>) colsObj;
                    if (colsObj == null ||cols.size()==0) {
                        client.sendTablePack((DMCTable) tableData);
                    }
                    else {
                        client.sendTablePack((DMCTable) tableData, cols);
                    }
                }
                else if (tableData instanceof Table) {
                    client.sendTablePack((Table) tableData);
                }
            }

        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
        }
    }

    /***
     * predict run using json filename
     */
    public void process()
    {
        try {
            // The code is sent even when params is empty, in which case no map follows it.
            client.sendInt(1013);
            if (!params.isEmpty()) {
                client.sendMap(params);
            }
        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
        }

    }

    /**
     * terminate the running job
     */
    public void setWorkingBreak()
    {
        try {
            // May be called from another thread while run() is in working(); the null check covers
            // a failed connection and a client already cleared at the end of working().
            if (client != null)
                client.sendInt(1011);
        }
        catch (Exception e)
        {
            ImCommon.traceLog(e);
        }

    }

    /**
     * set message callback function
     * @param listener
     */
    public void setInfoListener(InfoListener listener)
    {
        ImInfoListener.setInfoListener(listener);
    }

    /**
     * dispatcher message
     */
    public void working()
    {
        int reqType = 0;
        boolean bLoop = true;

        try {
            // Reads codes until 1997 or an exception; any other code besides 1012 and 8005 is
            // skipped without reading anything after it.
            while (bLoop) {
                reqType = client.recvInt();
                switch (reqType) {
                    case 1012:
                        // predict result table
                        result = (Table) client.doReadTable();
                        break;
                    case 1997:
                        // end of protocol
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
            bLoop = false;
            ImCommon.traceLog(e);
        }
        finally {
            try {
                // The connection is closed whatever the outcome, so each instance serves one job,
                // and later calls find client null.
                client.close();
                client = null;
            }
            catch (Exception e)
            {
                ImCommon.traceLog(e);
            }
        }
    }


    /***
     * working thread
     */
    @Override
    public void run()
    {
        // Only setParamData puts json_content, so the path follows whichever setter was called
        // last.
        if (params.containsKey("json_content"))
            processData();
        else
            process();

        working();

        // Wakes threads waiting on this object, as main does with its isAlive loop.
        synchronized (this) {
            this.notifyAll();
        }

    }
    public static void main(String[] args)
    {
        try {
            // Reads a JSON config, adds json_path, loads a CSV into a Table through FileCursor,
            // then starts the job.
            PredictModel cls = new PredictModel("localhost", 8510);
            String jsonFile = "D:\\tmp\\data\\predict_model9065.json";
            String input = FileUtils.readFileToString(new File(jsonFile), "UTF-8");
            JSONObject jsonObject = JSONObject.parseObject(input);

            jsonObject.put("json_path", jsonFile);
            jsonObject.toString();
            FileObject fileObj = new FileObject("D:\\tmp\\data\\predictData.csv");
            FileCursor cursor = new FileCursor(fileObj, 0, -1,null, "tqc", null);
            Table tab = (Table)cursor.fetch();

            cls.setParamData(jsonObject, tab);
            cls.start();

            // Waits on the monitor that run() notifies; the isAlive loop re-checks in case a
            // wakeup comes before the thread ends.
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
