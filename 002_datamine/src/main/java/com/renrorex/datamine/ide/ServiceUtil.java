/*
 * Builds query URLs for a remote update server and reads back its text reply, turning a reply that
 * starts with "error:" into an exception. The public count, version, system time and date calls
 * all go through request. request takes the base address from getURL, appends the URL-encoded
 * action and an optional product parameter, and passes the URL to getURLContent. Only the time and
 * date calls set a timeout; the others keep the connection's default timeouts.
 */
package com.renrorex.datamine.ide;

import com.quatafen.ide.common.GM;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class ServiceUtil {
    public static final String ESPROC_DESK = "esproc_desk";
    public static final String ESPROC_ENT = "esproc_ent";
    public static final String REPORT = "report";
    public static final String REPORT_LITE = "report_lite";
    public static final String MINING = "mining";
    /**
     * Milliseconds, used for both the connect and the read timeout, since those URLConnection
     * setters take milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    private static final String ENCODING = "UTF-8";
    private static final String ERROR_PREFIX = "error:";

    /**
     * The reply is discarded; a failure shows up only as an exception, either from the network or
     * from an error reply.
     */
    public static void count(String productName) throws Exception {
        request("count", productName);
    }

    public static String getVersion(String productName) throws Exception {
        return request("version", productName);
    }

    public static long getSystemTime() throws Exception {
        String timeStr = request("systime", null, DEFAULT_TIMEOUT);
        // Throws NumberFormatException unless the whole reply is a plain integer; a reply of
        // several lines, joined with "\n", fails too.
        return Long.parseLong(timeStr);
    }

    public static String getSystemDate() throws Exception {
        return request("sysdate", null, DEFAULT_TIMEOUT);
    }

    private static String request(String action, String productName) throws Exception {
        return request(action, productName, null);
    }

    /**
     * A null timeout leaves the connection defaults untouched. For example, action "systime" with
     * a null product gives the base address plus "server?action=systime".
     */
    private static String request(String action, String productName, Integer timeout) throws Exception {
        String url = getURL();
        url += "server?action=";
        url += encode(action);

        if (productName != null) {
            url += "&product=";
            url += encode(productName);
        }

        String result = getURLContent(url, timeout);
        // The match ignores case, but the message is cut from the original text: a reply of
        // "ERROR:bad product" throws with the message "bad product".
        if (result != null && result.toLowerCase().startsWith(ERROR_PREFIX)) {
            throw new Exception(result.substring(ERROR_PREFIX.length()));
        }
        return result;
    }

    public static String getURLContent(String urlStr) throws Exception {
        return getURLContent(urlStr, null);
    }

    /**
     * Lines are rejoined with "\n", so a trailing newline is lost, CRLF becomes LF and an empty
     * body gives "". The body is always decoded as UTF-8. Errors from close are swallowed, so an
     * exception from opening or reading still reaches the caller.
     */
    public static String getURLContent(String urlStr, Integer timeout) throws Exception {
        URL url = null;
        BufferedReader br = null;
        StringBuffer content = new StringBuffer();
        try {
            url = new URL(urlStr);
            URLConnection conn = url.openConnection();
            if (timeout != null) {
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.103 Safari/537.36");
            br = new BufferedReader(new InputStreamReader(conn.getInputStream(), ENCODING));
            String tmp;
            while ((tmp = br.readLine()) != null) {
                // The separator goes only between lines, never before the first one.
                if (content.length() > 0)
                    content.append("\n");
                content.append(tmp);
            }
            return content.toString();
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception ex) {
            }
        }
    }

    public static String getURL() {
        // Both base addresses end in "/", so request can append "server?..." directly.
        if (GM.isChineseLanguage()) {
            return "http://cn.updates.example/";
        } else {
            return "http://updates.example/";
        }
    }

    /**
     * Uses form encoding, so spaces become "+". A null value gives null, and if the encoding is
     * rejected the raw text comes back unencoded.
     */
    public static String encode(Object val) {
        if (val == null) return null;
        try {
            return URLEncoder.encode(val.toString(), ENCODING);
        } catch (UnsupportedEncodingException e) {
            return val.toString();
        }
    }
}
