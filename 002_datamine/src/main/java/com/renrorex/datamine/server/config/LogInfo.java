/*
 * Keeps per-session log state for the server's session cache: captured system output, a buffer
 * that follows the log, a log file and its start position. When the session ends, destroy deletes
 * the log file if one was set, logging any failure except ThreadDeath.
 */
package com.renrorex.datamine.server.config;

import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.server.ISessionCache;

import java.io.File;

public class LogInfo implements ISessionCache {
  private StringBuffer systemOutput = new StringBuffer();
  private StringBuffer logBuffer = new StringBuffer();   //与log同步信息
  private File logFile = null;
  private int logFileStart = 0;
  
  public StringBuffer getSystemOutput() {
    return systemOutput;
  }
  public void setSystemOutput(StringBuffer systemOutput) {
    this.systemOutput = systemOutput;
  }
  public File getLogFile() {
    return logFile;
  }
  public void setLogFile(File logFile) {
    this.logFile = logFile;
  }
  public int getLogFileStart() {
    return logFileStart;
  }
  public void setLogFileStart(int logFileStart) {
    this.logFileStart = logFileStart;
  }
  public StringBuffer getLogBuffer() {
    return logBuffer;
  }
  public void setLogBuffer(StringBuffer logBuffer) {
    this.logBuffer = logBuffer;
  }
  @Override
  public void destroy() {
    if (logFile != null) {
      try {
        DMUtils.deleteFile(logFile);
      } catch(ThreadDeath td) {
        ;
      } catch (Throwable t) {
        DMUtils.error(t);
      }
    }
  }
  

}
