/*
 * Holds the DataMine server settings that ConfigWriter serializes, with defaults for any value
 * that is never set: port 7077, 100 max links, timeout 60, temp path "tmp", log path "log" and log
 * level DEBUG. The getters return the stored lists themselves, so callers share them with this
 * object.
 */
package com.renrorex.datamine.server.config;

import com.quatafen.common.DBConfig;
import com.renrorex.datamine.ide.config.ConfigOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * DataMineServer配置文件
 *
 */
public class DMServerConfig {

  private int port = 7077;
  private int maxLinks = 100;
  private int timeout = 60;
  /**
   * Copies the static ConfigOptions.iPythonServerPort when the object is created; later changes to
   * that static do not reach existing instances.
   */
  private int pythonModelPort = ConfigOptions.iPythonServerPort;
  private String dataPath;
  private String tempPath = "tmp";
  private String pythonPath;
  private String logPath = "log";
  private String logLevel = "DEBUG";
  private boolean logConsole = false;
  /** 是否忽略强关联 **/
  private boolean ignoreStrongAssociation = true;
  /** 并行线程数 **/
  private int parallelNumber = 1;
  /**
   * Written as BinaryEnabled; the setter's parameter name differs from the field, but it assigns
   * this field.
   */
  private boolean binaryEnabled = false;
  private boolean checkIP = false;
  /**
   * Null by default, which makes ConfigWriter write an empty EnabledClients element; endIPs is
   * paired with it by index, so both lists must stay aligned.
   */
  private List<String> startIPs = null;
  private List<String> endIPs = null;
  /**
   * ConfigWriter.writeDbList writes ConfigOptions.dbList rather than this list.
   */
  private List<DBConfig> dbList = new ArrayList<DBConfig>(); // 数据库链接列表
  
  private List<String> unitList = null;
  
  
  public int getPort() {
    return port;
  }
  public void setPort(int port) {
    this.port = port;
  }
  public int getMaxLinks() {
    return maxLinks;
  }
  public void setMaxLinks(int maxLinks) {
    this.maxLinks = maxLinks;
  }
  public int getTimeout() {
    return timeout;
  }
  public void setTimeout(int timeout) {
    this.timeout = timeout;
  }
  public String getDataPath() {
    return dataPath;
  }
  public void setDataPath(String dataPath) {
    this.dataPath = dataPath;
  }
  public String getTempPath() {
    return tempPath;
  }
  public void setTempPath(String tempPath) {
    this.tempPath = tempPath;
  }
  public String getPythonPath() {
    return pythonPath;
  }
  public void setPythonPath(String pythonPath) {
    this.pythonPath = pythonPath;
  }
  public String getLogPath() {
    return logPath;
  }
  public void setLogPath(String logPath) {
    this.logPath = logPath;
  }
  public int getPythonModelPort() {
    return pythonModelPort;
  }
  public void setPythonModelPort(int pythonModelPort) {
    this.pythonModelPort = pythonModelPort;
  }
  public List<DBConfig> getDbList() {
    return dbList;
  }
  public void setDbList(List<DBConfig> dbList) {
    this.dbList = dbList;
  }
  public boolean isCheckIP() {
    return checkIP;
  }
  public void setCheckIP(boolean checkIP) {
    this.checkIP = checkIP;
  }
  public List<String> getStartIPs() {
    return startIPs;
  }
  public void setStartIPs(List<String> startIPs) {
    this.startIPs = startIPs;
  }
  public List<String> getEndIPs() {
    return endIPs;
  }
  public void setEndIPs(List<String> endIPs) {
    this.endIPs = endIPs;
  }
  public String getLogLevel() {
    return logLevel;
  }
  public void setLogLevel(String logLevel) {
    this.logLevel = logLevel;
  }
  public boolean isLogConsole() {
    return logConsole;
  }
  public void setLogConsole(boolean logConsole) {
    this.logConsole = logConsole;
  }
  public boolean isIgnoreStrongAssociation() {
    return ignoreStrongAssociation;
  }
  public void setIgnoreStrongAssociation(boolean ignoreStrongAssociation) {
    this.ignoreStrongAssociation = ignoreStrongAssociation;
  }
  public int getParallelNumber() {
    return parallelNumber;
  }
  public void setParallelNumber(int parallelNumber) {
    this.parallelNumber = parallelNumber;
  }
  public boolean isBinaryEnabled() {
    return binaryEnabled;
  }
  public void setBinaryEnabled(boolean isBinaryEnabled) {
    this.binaryEnabled = isBinaryEnabled;
  }
  public List<String> getUnitList() {
    return unitList;
  }
  public void setUnitList(List<String> unitList) {
    this.unitList = unitList;
  }
  
  
}
