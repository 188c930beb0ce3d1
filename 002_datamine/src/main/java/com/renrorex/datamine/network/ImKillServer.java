/*
 * Finds the processes whose netstat lines show a given local port and force-kills them, with
 * taskkill on Windows or kill -9 elsewhere. start runs netstat, readPortLines keeps only lines
 * whose local address ends in that port, kill takes a pid from each kept line, and killWithPid
 * runs the kill commands. The platform flag is static, so the latest constructor call sets the
 * mode for every instance and for the static line check.
 */
package com.renrorex.datamine.network;

import com.quatafen.common.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * 强制关闭某个端口的服务
 * */
public class ImKillServer {
    /**
     * Defaults to Windows until a constructor runs.
     */
    private static boolean isWindows = true;

    public ImKillServer(boolean bWin) {
        isWindows = bWin;
    }

    public void start(int port) {
        Process p = null;
        Runtime runtime = Runtime.getRuntime();
        try {
            InputStream inputStream = null;
            if (isWindows) {
                // findstr and grep match the port anywhere in a line, for example 8510 inside
                // 85100 or in a foreign address, so every line is filtered again by checkPortLine.
                p = runtime.exec("cmd /c netstat -ano | findstr \"" + port + "\"");
            } else {
                // linux
                String[] netStatStr = { "/bin/sh", "-c", "netstat -anp | grep tcp | grep " + port };
                p = runtime.exec(netStatStr);
            }
            inputStream = p.getInputStream();
            List<String> read = readPortLines(inputStream, "UTF-8", port);
            // When no line matches, nothing is killed and the call only waits one second before
            // returning.
            if (read.size() == 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                kill(read);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static boolean checkPortLine(String str, String sPort) {
        // 设置一个正则表达式规则
        String pat = "^ *[a-zA-Z]+ +\\S+\\:" + sPort + "(?!\\d)";
        if (!isWindows) {
            // 兼容Linux下的LISTEN不在第三列, 例如:
            // tcp6       0      0 :::{sPort}                  :::*                    LISTEN
            pat = "^ *[a-zA-Z0 ]+\\S+\\:" + sPort + "(?!\\d)";
        }
        Pattern pattern = Pattern.compile(pat);
        // 创建一个Matcher
        Matcher matcher = pattern.matcher(str);
        return matcher.find();
    }

    // 根据正则出来的行数据，解析pid
    public void kill(List<String> data) {
        // The set merges duplicates, so a pid seen on several lines is killed once.
        Set<Integer> pids = new HashSet<>();
        if (isWindows) {
            for (String line : data) {
                line = line.trim(); // 移除行首行尾空格
                int offset = line.lastIndexOf(" ");
                String spid = line.substring(offset); // 获取进程pid，在 pid之前有一定的空格
                spid = spid.replaceAll(" ", "");

                int pid = 0;
                try {
                    pid = Integer.parseInt(spid);
                    if (pid > 0) {
                        pids.add(pid);
                    }
                } catch (NumberFormatException e) {
                    Logger.error("get pid:" + spid + " error!");
                }
            }
        } else {
            for (String line : data) {
                line = line.trim(); // 移除行首行尾空格
                // Lines end in pid/program, so "... LISTEN 1234/java" is cut at the last slash to
                // "... LISTEN 1234", and the token after the last space gives 1234.
                int offset = line.lastIndexOf("/");
                if (offset < 0) // 当前用户无权限操作该端口
                    continue;
                line = line.substring(0, offset);
                offset = line.lastIndexOf(" ");
                String spid = line.substring(offset).trim(); // 获取进程pid，在 pid之前有一定的空格

                int pid = 0;
                try {
                    pid = Integer.parseInt(spid);
                    if (pid > 0) {
                        pids.add(pid);
                    }
                } catch (NumberFormatException e) {
                    Logger.error("get pid:" + spid + " error!");
                }
            }
        }
        killWithPid(pids);
    }

    /*
     * 使用命令杀掉进程pids
     */
    public void killWithPid(Set<Integer> pids) {
        try {
            Process process = null;
            if (isWindows) {
                for (Integer pid : pids) {
                    // One taskkill per pid; its output is read in GBK and discarded, which drains
                    // the stream.
                    process = Runtime.getRuntime().exec("taskkill /F /pid " + pid + "");
                    // 获取命令行的返回信息
                    InputStream inputStream = process.getInputStream();
                    readTxt(inputStream, "GBK");
                }
            } else {
                // All pids go into one command, for example "kill -9 1234 5678"; with no pids no
                // command runs.
                if (pids.size() < 1)
                    return;
                String pidStr = "";
                for (Integer pid : pids) {
                    pidStr += " " + String.valueOf(pid);
                }
                process = Runtime.getRuntime().exec("kill -9" + pidStr);
                InputStream inputStream = process.getInputStream();
                readTxt(inputStream, "GBK");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes netstat output as UTF-8 and keeps the lines that pass checkPortLine, in output
     * order.
     */
    private List<String> readPortLines(InputStream in, String charset, int port) throws IOException {
        List<String> data = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        String line = null;
        String sPort = Integer.toString(port);
        while ((line = reader.readLine()) != null) {
            boolean validPort = checkPortLine(line, sPort);
            if (validPort) {
                data.add(line);
            }
        }
        reader.close();
        return data;
    }

    /**
     * Joins all lines with no separator between them.
     */
    public String readTxt(InputStream in, String charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
        String line = null;
        StringBuffer sb = new StringBuffer();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Runs the port kill once for 8510, choosing the mode from os.name the same way as
     * doKillProcessWithPort.
     */
    public static void main(String[] args) throws InterruptedException {
        ImKillServer kill = null;
        String os = System.getProperty("os.name"); // 获取操作系统的名字
        if (os.toLowerCase().startsWith("win")) {
            kill = new ImKillServer(true);
        } else {
            kill = new ImKillServer(false);
        }
        kill.start(8510);

    }
}
