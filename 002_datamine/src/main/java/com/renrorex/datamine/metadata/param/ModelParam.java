/*
 * Holds one model's name, a repeat count that defaults to 1, and a string map of parameters. It
 * moves this data between three forms: JSON, through the Object constructor and toJSONString,
 * which use the same three keys; Java externalization, where writeExternal and readExternal must
 * keep one field order; and an independent copy made by deepClone. The map stays null until
 * setParam creates it or setParams supplies one.
 */
package com.renrorex.datamine.metadata.param;

import com.renrorex.datamine.metadata.IJSONObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ModelParam extends IJSONObject implements Externalizable{
    private static final long serialVersionUID = 1114115L;
    private String modelName;
    private int count=1;
    private HashMap<String,String> params=null;

    /**
     * Public no-argument constructor that Externalizable requires, so readExternal can fill a
     * fresh instance.
     */
    public ModelParam(){}

    public ModelParam(String modelName){
        this.modelName=modelName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    /**
     * Empties the map in place rather than dropping it, so a caller still holding the map from
     * getParams sees it cleared too.
     */
    public void clearParams(){
        if(this.params!=null){
            this.params.clear();
        }
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public String getParam(String paramName){
        if(this.params==null){
            return null;
        }
        return this.params.get(paramName);
    }

    public void setParam(String paramName,String paramValue){
        if(this.params==null){
            this.params=new HashMap<>();
        }
        this.params.put(paramName,paramValue);
    }

    /**
     * Copies the entries into a new HashMap, so a later setParam on either object leaves the other
     * unchanged. An empty map becomes null in the copy: params {} clones to null, which getParam
     * treats the same way.
     */
    public ModelParam deepClone(){
        ModelParam mp=new ModelParam();
        mp.setModelName(this.modelName);
        mp.setCount(this.count);
        if(this.params==null||this.params.isEmpty()){
            mp.setParams(null);
        }else{
            HashMap<String,String> cloneParams=new HashMap<>();
            cloneParams.putAll(this.params);
            mp.setParams(cloneParams);
        }
        return mp;
    }

    /**
     * Writes a version byte of 1, then the name, the count and the map. readExternal reads them in
     * exactly this order, so any change here must be made there as well.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(1);//格式版本号
        out.writeObject(modelName);
        out.writeInt(count);
        out.writeObject(params);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();//格式版本号，读取后不使用
        modelName = (String) in.readObject();
        count = in.readInt();
        params = (HashMap<String, String>) in.readObject();
    }

    /**
     * Accepts a JSONObject as is, or anything whose toString is JSON text. On null input or
     * unparseable text it returns early and keeps the defaults, with modelName null and count 1.
     */
    public ModelParam(Object o){
        if (o == null) return;
        JSONObject jo;
        if (o instanceof JSONObject) {
            jo = (JSONObject) o;
        }else{
            try {
                jo = new JSONObject(o.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
        modelName=getString(jo,"modelName");
        // Replaces the default count of 1 with whatever getInt yields for the "count" key.
        count=getInt(jo,"count");
        JSONObject joMap=(JSONObject) getObject(jo,"params");
        if(joMap!=null){
            params=new HashMap<>();
            Iterator<String> keys =joMap.keys();
            if(keys!=null){
                while(keys.hasNext()){
                    String key=keys.next();
                    // Each value is read through getString, so the rebuilt map holds only strings.
                    String value=getString(joMap,key);
                    params.put(key,value);
                }
            }
        }
    }

    @Override
    public String toJSONString() throws JSONException {
        JSONObject jo=new JSONObject();
        jo.put("modelName",this.modelName);
        jo.put("count",this.count);
        setMap(jo,"params", this.params);
        return jo.toString();
    }

}
