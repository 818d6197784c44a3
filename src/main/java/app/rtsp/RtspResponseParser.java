/*
 * Parses a text RTSP response into a status line, a map of headers and leftover text, and offers
 * static helpers for extracting substrings and parsing numbers without throwing. parseRtspResponse
 * splits the response on CRLF and treats the first line as the status line. Each later line with a
 * colon becomes a header with a lowercase, trimmed key, and lines without a colon are collected
 * into the remainder.
 */
package app.rtsp;

import java.util.HashMap;
import java.util.Locale;

import app.log.Logger;

/**
 * rtsp response解析
 */
public class RtspResponseParser {
    private static final String TAG = "TorriNia-RTSP-Parse";

    private HashMap<String, String> headers;

    private int statusCode;

    private String statusLine;

    private String remainder;

    private RtspResponseParser(){
        headers = new HashMap<>(1);
    }

    /**
     * 解析Rtsp response
     *
     * @param response 输入格式如下：
     *   0x02 RTSP/1,0 200 OK\r\n
     *   0x03 Date: sep 20 2000\r\n
     *   0x04 User-Agent:Androidv1.0 RTSP/, ....\r\n
     *   0x05 Cseq: 1 Cseq: 2\r\n
     *   0x06 x-auth-type: 1\r\n
     *   0x07 x-duration: 1.1\r\n
     *   0x08 x-duration: 10000\r\n
     *   0x09 x-ah-feat: 0x00000002\r\n
     *   0X0A 0x00000004\r\n
     *   0x0B Content-Length: 0\r\n
     *   0x0C \r\n
     *
     * @return 解析后值
     */
    public static RtspResponseParser parseRtspResponse(String response) {
        StringBuilder remainder = new StringBuilder(1);
        // 解析后的response
        RtspResponseParser resp = new RtspResponseParser();

        // 将每行分开解析
        String[] lines = response.split("\r\n");
        // A response with no CRLF, or with nothing after the first line, returns null rather than
        // an empty object.
        if (lines.length <= 1) {
            Logger.error(TAG, "Invalid request msg " + response + ", length " + lines.length);
            return null;
        }
        // 0x02 RTSP/1,0 200 OK\r\n 为status line
        resp.statusLine = lines[0];
        // Only a status line containing "200 OK" sets a code; any other status leaves statusCode
        // at 0.
        if (resp.statusLine.contains("200 OK")) {
            resp.statusCode = 200;
        }

        // headers参数处理
        for (int i = 1; i < lines.length; i++) {
            // Lines of three characters or fewer are skipped, so a short header such as "a:b" is
            // dropped too.
            if (lines[i].length() <= 3) {
                continue;
            }
            final int dest = lines[i].indexOf(":");
            if (dest == -1) {
                // Lines without a colon are appended trimmed with no separator, so "0x01" and
                // "0x02" become "0x010x02".
                remainder.append(lines[i].trim());
                continue;
            }

            String key = lines[i].substring(0, dest);
            // Splits at the first colon, so "Date: 10:20" yields the value "10:20".
            String value = lines[i].substring(dest + 1);

            // The emptiness check runs before trimming, so "key: " is stored with an empty value,
            // while "key:" is skipped.
            if (key.length() == 0 || value.length() == 0) {
                Logger.info(TAG, "parsed Length error " + key.length());
                continue;
            }
            // A repeated key overwrites the earlier one.
            resp.headers.put(key.toLowerCase(Locale.ENGLISH).trim(), value.trim());
        }

        // 剩余内容
        resp.remainder = remainder.toString();
        if (resp.remainder.length() > 0) {
            Logger.info(TAG, "parsed header's unmatched str=" + resp.remainder);
        }

        // resp作为返回值
        return resp;
    }

    public String getStatusLine() {
        return statusLine;
    }

    /**
     * headers还是作为keyIndex来用
     *
     * @return HashMap
     */
    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public String getParamNames() {
        return remainder;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * src中是否包含startStr的字符串；若是，则取其后到endStr之前的参数
     */
    public static String extractBetween(String src, String startStr, String endStr) {
        // Example: extractBetween("session=abc;timeout=60", "session=", ";") returns "abc", and
        // with endStr null it returns "abc;timeout=60".
        int idxStart = src.indexOf(startStr);
        if (idxStart == -1) {
            Logger.info(TAG, "GetTargetStr [" + startStr + "] Error, not find " + startStr);
            return null;
        }

        String leftStr = src.substring(idxStart + startStr.length());
        if (leftStr.length() == 0) {
            Logger.info(TAG, "GetStr [" + startStr + "] Error, left string not enough.");
            return null;
        }
        if (endStr == null) {
            return leftStr.trim();
        }

        int idxEnd = leftStr.indexOf(endStr);
        if (idxEnd == -1) {
            Logger.info(TAG, "GetTarget [" + startStr + "] Error, left string not have endStr " + endStr);
            return null;
        }

        String targetStr = leftStr.substring(0, idxEnd);
        // Emptiness is checked before trimming, so a target made only of spaces returns "" instead
        // of null.
        if (targetStr.length() == 0) {
            Logger.info(TAG, "GetTargetStr [" + startStr + "] Error, target string len is 0. " + startStr);
            return null;
        }

        return targetStr.trim();
    }

    public static int parseIntSafe(String string) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            Logger.error(TAG, "parseIntSafe NumberFormatException, string to parse is " + string);
            // A value of -1 cannot be told apart from a real "-1"; null input also ends here,
            // because Integer.parseInt throws NumberFormatException for null.
            return -1;
        }
    }

    public static double parseDoubleSafe(String string) {
        try {
            return Double.parseDouble(string);
        } catch (NumberFormatException e) {
            Logger.error(TAG, "parseDoubleSafe NumberFormatException, string to parse is " + string);
            return -1;
        }
    }
}
