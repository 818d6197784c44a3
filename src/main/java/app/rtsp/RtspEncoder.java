/*
 * Builds RTSP request and response messages as plain strings. Every line ends in CRLF, and an
 * empty line closes the header block. Responses take the CSeq from a parsed request's header map
 * and put a caller-supplied status text on the status line. encapGetParamResponse assembles a
 * text/parameters body from the requested parameter names, calling the his_* helpers below; each
 * helper reads values from a TorriNiaParams and writes one header line. Requests take their CSeq,
 * URL, port or trigger number directly from the caller. All methods are static and keep no state,
 * and formatDate stamps the current time on each call.
 */
package app.rtsp;

import app.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * RtspEncoder - construct the RTSP message for the specified RTSP message ID
 */
public class RtspEncoder {

    /**
     * Build common headers (same format) for following RTSP message
     * Date: <yyyy-MM-dd HH:mm:ss aa EE><crlf>
     * Cseq: <sequence number><crlf>
     *
     * @param seq Known cseq
     * @return common header as string
     */
    public static String encapDateCseq(int seq) {
        // Produces two complete CRLF-terminated lines, so a caller can splice the result directly
        // after a request or status line.
        return "Date: " + formatDate() + crlf() + "Cseq: " + seq + crlf();
    }

    /**
     * Build a response with status line, Date and Cseq headers and no body.
     */
    public static String encapCommonResponse(RtspResponseParser req, String str) {
        // The header map is read with the lowercase key "cseq". When that header is absent, cseq
        // stays 0 and the response still carries "Cseq: 0".
        String cseqStr = req.getHeaders().get("cseq");
        int cseq = 0;
        if (cseqStr != null) {
            cseq = RtspResponseParser.parseIntSafe(cseqStr.trim());
        }
        Logger.error("TorriNia-RTSPEncap", "cseqStr =" + cseqStr);
        StringBuilder mesg = new StringBuilder();
        // str is placed right after the protocol version, so "200 OK" gives the status line
        // "RTSP/1.0 200 OK".
        mesg.append("RTSP/1.0").append(" ").append(str).append(crlf());
        mesg.append("Date: ").append(formatDate()).append(crlf());
        mesg.append(cseq >= 0 ? "Cseq: " + cseq + crlf() : "");
        // This empty line ends the header block, and no body follows it.
        mesg.append(crlf());
        Logger.error("TorriNia-RTSPEncap", "encapCommonResponse resp.");
        return mesg.toString();
    }

    /**
     * Builds a response whose text/parameters body answers the parameter names carried in req.
     * Only names found in req.getParamNames() produce body lines. Lines come out in the fixed
     * order of the checks below, not in the order the names were requested, and unmatched names
     * are ignored. Unlike encapCommonResponse, this reply has no Date header.
     */
    public static String encapGetParamResponse(RtspResponseParser req, String str, boolean b,
                                               TorriNiaParams param) {
        StringBuilder body = new StringBuilder(16);
        String cseqStr = req.getHeaders().get("cseq");
        int cseq = 0;
        if (cseqStr != null) {
            cseq = RtspResponseParser.parseIntSafe(cseqStr.trim());
        }

        // The version is written as a double, so version 1.0 gives "his_version: 1.0".
        if (req.getParamNames().contains("his_version")) {
            body.append("his_version")
                    .append(": ").append(param.getVersion()).append(crlf());
        }

        if (req.getParamNames().contains("his_video_formats")) {
            body.append(encapVideoFormats(param));
        }

        // The audio codec number is written as stored, with no mapping to a name.
        if (req.getParamNames().contains("his_audio_codecs")) {
            body.append("his_audio_codecs")
                    .append(": ").append(param.getAudioCodecs()).append(crlf());
        }

        if (req.getParamNames().contains("his_uibc_capability")) {
            appendUibcCapability(body, param);
        }

        // A line is written only when VTP support is set. If the name was requested while support
        // is off, the body simply has no his_vtp line.
        if (req.getParamNames().contains("his_vtp")) {
            Logger.debug("TorriNia-RTSPEncap", "encapGetParamResponse isSupportVtp "
                    + param.isVtpSupported());
            if (param.isVtpSupported()) {
                body.append("his_vtp")
                        .append(": ").append("supported")
                        .append(crlf());
            }
        }

        if (req.getParamNames().contains("his_feature")) {
            Logger.debug("TorriNia-RTSPEncap", "encapGetParamResponse "
                    + "his_feature ");
            appendHisFeature(body, param);
        }

        if (req.getParamNames().contains("his_device_type")) {
            Logger.debug("TorriNia-RTSPEncap", "encapGetParamResponse "
                    + "his_device_type"
                    + " " + param.getDeviceType()
                    + " subtype " + param.getDeviceSubtype());
            // With device type 3 and subtype 1, the line reads "his_device_type: device_type
            // 3;subtype 1;".
            body.append("his_device_type")
                    .append(": ")
                    .append("device_type")
                    .append(" " + param.getDeviceType() + ";")
                    .append("subtype")
                    .append(" " + param.getDeviceSubtype() + ";")
                    .append(crlf());
        }

        if (req.getParamNames().contains("his_media_capability")) {
            // encapMediaCapability returns null when no capability string is set, and then the
            // name is left out of the body.
            String mediaCapability = encapMediaCapability(param);
            if (null != mediaCapability) {
                body.append(mediaCapability);
            }
        }

        /*
         * Build the complete response
         */
        StringBuilder mesg = new StringBuilder(16);
        mesg.append("RTSP/1.0").append(" ").append(str).append(crlf());
        mesg.append(cseq >= 0 ? "Cseq: " + cseq + crlf() : "");
        // Content-Type and Content-Length are added only for a non-empty body. Content-Length
        // counts the body built above, not the CRLF appended after it.
        int lenBody = body.length();
        mesg.append(lenBody > 0
                ? "Content-Type" + ": " + "text/parameters" + crlf() : "");
        mesg.append(lenBody > 0 ? "Content-Length" + ": "
                + lenBody + crlf() : "");
        mesg.append(crlf());
        mesg.append(body.toString());
        mesg.append(crlf());
        return mesg.toString();
    }

    /**
     * send M2 OPTIONS request to server
     */
    public static String encapOptionRequest(int cseq, TorriNiaParams param) {
        // The version is appended as a double, so version 1.0 gives "Require: torrinia1.0".
        String response = "OPTIONS" + ' ' +
                "*" + ' '
                + "RTSP/1.0" +
                crlf() +
                encapDateCseq(cseq) +
                "Require" + ": torrinia" + param.getVersion()
                + crlf() +
                crlf();
        Logger.debug("TorriNia-RTSPEncap", "SendM2Option request.");
        return response;
    }

    /**
     * send M8 TEARDOWN request to client
     */
    public static String encapTearDownRequest(int cseq, String url) {
        // These requests spell the header "CSeq" and carry no Date line. With cseq 8 and url U,
        // the message is "TEARDOWN U RTSP/1.0", then "CSeq: 8", then the blank line.
        StringBuilder mesg = new StringBuilder(16);
        mesg.append("TEARDOWN").append(" ").append(url)
                .append(" ").append("RTSP/1.0").append(crlf()).append("CSeq: ")
                .append(cseq).append(crlf()).append(crlf());
        Logger.debug("TorriNia-RTSPEncap", "encapTearDownOptionM8 request.");
        return mesg.toString();
    }


    /**
     * send M9 PAUSE request to client
     */
    public static String encapPauseRequest(int cseq, String url) {
        StringBuilder mesg = new StringBuilder(16);
        mesg.append("PAUSE").append(" ").append(url)
                .append(" ").append("RTSP/1.0").append(crlf()).append("CSeq: ")
                .append(cseq).append(crlf()).append(crlf());
        Logger.debug("TorriNia-RTSPEncap", "encapPauseRequestM9 request.");
        return mesg.toString();
    }

    /**
     * send M11 SET_PARAMETER request to client
     */
    public static String encapSetParamRequest(int cseq, String url, int num) {
        StringBuilder mesg = new StringBuilder(16);
        // num becomes the Trigger header value, so num 5 gives "Trigger: 5".
        mesg.append("SET_PARAMETER").append(" ").append(url)
                .append(" ").append("RTSP/1.0").append(crlf()).append("CSeq: ")
                .append(cseq).append(crlf()).append("Trigger: ").append(num).append(crlf())
                .append(crlf());
        Logger.debug("TorriNia-RTSPEncap", "encapSetParamM11 request.");
        return mesg.toString();
    }

    /**
     * send SETUP request to client
     */
    public static String encapSetupRequest(int cseq, String url, int port) {
        StringBuilder mesg = new StringBuilder(16);
        // An empty url is replaced by " *" and no separator is appended, so both branches leave
        // exactly one space after SETUP.
        if (url.length() > 0) {
            mesg.append("SETUP").append(" ");
        } else {
            mesg.append("SETUP");
            url = " *";
        }
        // port is written as client_port, the single local port offered for unicast RTP over UDP.
        mesg.append(url).append(" ").append("RTSP/1.0").append(crlf())
                .append("CSeq: ").append(cseq).append(crlf()).append("Transport: " +
                        "RTP/AVP/UDP;unicast;client_port=").append(port).append(crlf()).append(crlf());
        Logger.debug("TorriNia-RTSPEncap", "encapSetupOption request.");
        return mesg.toString();
    }

    /**
     * send PLAY request to client
     */
    public static String encapPlayRequest(int cseq, String url, int port) {
        StringBuilder mesg = new StringBuilder(16);
        int urlLen = url.length();
        mesg.append("PLAY");
        // This follows the same empty-url rule as encapSetupRequest: the space is either appended
        // here or carried inside the replacement " *".
        if (urlLen > 0) {
            mesg.append(" ");
        } else {
            url = " " + "*";
        }
        // PLAY repeats the Transport header in the same client_port form that SETUP uses.
        mesg.append(url).append(" ").append("RTSP/1.0")
                .append(crlf()).append("CSeq: ").append(cseq).append(crlf())
                .append("Transport: RTP/AVP/UDP;unicast;client_port=")
                .append(port).append(crlf()).append(crlf());
        Logger.debug("TorriNia-RTSPEncap", "encapPlayOption request.");
        return mesg.toString();
    }

    /**
     * send ANNOUNCE request to client
     */
    public static String encapAnnounceRequest(String algorithmName, int cseq, int algorithmId) {
        StringBuilder mesg = new StringBuilder(16);

        // add 1 parameter
        StringBuilder body = new StringBuilder(16);
        // The body is built before the headers because Content-Length needs its length, and the
        // trailing CRLF is part of that count. For algorithm name A and id 2, the body is
        // "encrypt_description: encrypt_list=A;version=2" plus CRLF, which is 47 characters.
        body.append("encrypt_description").append(": ")
                .append("encrypt_list")
                .append("=")
                .append(algorithmName)
                .append(";")
                .append("version").append("=")
                .append(algorithmId)
                .append(crlf());

        // The request target here is always "*", not a session URL.
        mesg.append("ANNOUNCE").append(" ")
                .append("*").append(" ").append("RTSP/1.0").append(crlf())
                .append("CSeq").append(": ").append(cseq)
                .append(crlf())
                .append("Content-Type").append(": ")
                .append("text/parameters").append(crlf())
                .append("Content-Length").append(": ")
                .append(body.length()).append(crlf()).append(crlf()).append(body);

        Logger.debug("TorriNia-RTSPEncap", "sendAnnounce option request.");
        return mesg.toString();
    }

    /**
     * Build a response with the status line, the Cseq header, the given session line
     * and an optional text/parameters body.
     * <p/>
     * <Return string>
     */
    public static String encapDefaultResponse(RtspResponseParser req, String str, String ses,
                                              String body) {
        String cseqStr;
        // A null request yields null instead of a message, so callers must check the result.
        if (req == null) {
            return null;
        }
        cseqStr = req.getHeaders().get("cseq");
        int cseq = 0;

        if (cseqStr != null) {
            // Spaces are removed anywhere in the value before parsing, not only at the ends as
            // trim does in the other response builders.
            cseq = RtspResponseParser.parseIntSafe(cseqStr.replace(" ", ""));
        } else {
            Logger.debug("TorriNia-RTSPEncap", "cseq is null");
        }
        int lenBody = body != null ? body.length() : 0;
        /*
         * Build the complete response
         */
        StringBuilder mesg = new StringBuilder();
        mesg.append("RTSP/1.0").append(" ").append(str).append(crlf());
        mesg.append(cseq >= 0 ? "Cseq" + ": " + cseq + crlf() : "");
        // ses is written verbatim and followed by CRLF, so it must be a complete header line.
        mesg.append(ses).append(crlf());
        mesg.append(lenBody > 0 ? "Content-Type" + ": "
                + "text/parameters" + crlf() : "");
        mesg.append(lenBody > 0 ? "Content-Length" + ": "
                + lenBody + crlf() : "");
        mesg.append(crlf());
        // Unlike encapGetParamResponse, no extra CRLF is appended after the body.
        mesg.append(body == null ? "" : body);
        Logger.error("TorriNia-RTSPEncap", "Sending default response.");
        return mesg.toString();
    }

    /**
     * Encapsulate the his_video_formats header.
     * Method fills in the value of parameters set in TorriNiaParams.
     */
    public static String encapVideoFormats(TorriNiaParams param) {
        StringBuilder mesg = new StringBuilder(16);
        // For a TorriNiaParams left at its field defaults, this produces "his_video_formats:
        // codecs 1;fps 30;gop 30;bitrate 0;vbr-min 0;vbr-max 0;dpi 0;scr-w 0;scr-h 0;width
        // 1920;height 720" followed by CRLF.
        mesg.append("his_video_formats").append(": ")
                .append("codecs ").append(param.getCodecs())
                .append(";")
                .append("fps ").append(param.getFps())
                .append(";")
                .append("gop ").append(param.getGop())
                .append(";")
                .append("bitrate ").append(param.getBitrate())
                .append(";")
                .append("vbr-min ").append(param.getVbrMin())
                .append(";")
                .append("vbr-max ").append(param.getVbrMax())
                .append(";")
                .append("dpi ").append(param.getDpi())
                .append(";")
                .append("scr-w ").append(param.getScreenWidth())
                .append(";")
                .append("scr-h ").append(param.getScreenHeight())
                .append(";");
        mesg.append("width ").append(param.getVideoWidth())
                .append(";");
        // No semicolon follows the height unless the extra resolutions below are appended.
        mesg.append("height ").append(param.getVideoHeight());

        // The full, main and sub resolutions are appended only when both the full and main widths
        // are positive. The sub size is then written even if it is 0, and in that form the value
        // ends with ";" after sub-h.
        if (param.getFullWidth() > 0 && param.getMainWidth() > 0) {
            /*
             *  Append the full resolution.
            */
            mesg.append(";")
                    .append("full-w ").append(param.getFullWidth())
                    .append(";");
            mesg.append("full-h ").append(param.getFullHeight())
                    .append(";");
            /*
             *  Append the main screen resolution.
             */
            mesg.append("main-w ").append(param.getMainWidth())
                    .append(";");
            mesg.append("main-h ").append(param.getMainHeight())
                    .append(";");

            /*
             *  Append the sub screen resolution.
             */
            mesg.append("sub-w ").append(param.getSubScreenWidth())
                    .append(";");
            mesg.append("sub-h ").append(param.getSubScreenHeight())
                    .append(";");
        }

        mesg.append(crlf());
        Logger.debug("TorriNia-RTSPEncap", "set video format, width " +
                param.getVideoWidth() + ", height " + param.getVideoHeight());
        Logger.debug("TorriNia-RTSPEncap", "Full" + "scr, width " +
                param.getFullWidth() + ", height " + param.getFullHeight());
        Logger.debug("TorriNia-RTSPEncap", "Main" + "scr, width " +
                param.getMainWidth() + ", height " + param.getMainHeight());
        Logger.debug("TorriNia-RTSPEncap", "Sub" + "scr, width " +
                param.getSubScreenWidth() + ", height " + param.getSubScreenHeight());
        return mesg.toString();
    }

    /**
     * Append UIBC capability header in the message body.
     *
     * @param msg   The message body
     * @param param The given TorriNiaParams
     */
    public static void appendUibcCapability(StringBuilder msg, TorriNiaParams param) {
        // Nothing at all is appended when UIBC is off, or when neither GENERIC nor HIDC is
        // enabled, so the requested name is simply absent from the body.
        if (!param.isUibcSupported()) {
            Logger.error("TorriNia-RTSPEncap", "encapUibc not support uibc.");
            return;
        }

        // check invalid parameters
        boolean genericSupported = param.isGenericCapSupported();
        boolean hidcSupported = param.isHidcSupported();
        if (!genericSupported && !hidcSupported) {
            Logger.error("TorriNia-RTSPEncap", "encapUibc inner error.");
            return;
        }

        msg.append("his_uibc_capability").append(": ")
                .append("input_category_list")
                .append("=");
        String capCategoryStr = "";
        // When both flags are set the category value is "GENERIC/HIDC"; otherwise it is the single
        // enabled category.
        if (genericSupported && hidcSupported) {
            capCategoryStr = "GENERIC/HIDC";
            msg.append(capCategoryStr);
        } else {
            if (genericSupported) {
                capCategoryStr = "GENERIC";
                msg.append(capCategoryStr);
            } else if (hidcSupported) {
                capCategoryStr = "HIDC";
                msg.append(capCategoryStr);
            }
        }
        msg.append(";");

        // encapOpt generic list
        if (genericSupported) {
            msg.append("generic_cap_list").append("=");
            int genericCnt = param.getGenericCapList().size();
            // Items are joined with ", " and the list is closed by ";", so items Mouse and
            // Keyboard give "generic_cap_list=Mouse, Keyboard;". An empty list still writes
            // "generic_cap_list=;".
            for (int i = 0; i < genericCnt; i++) {
                String item = param.getGenericCapList().get(i);
                Logger.verbose("TorriNia-RTSPEncap", "Encap generic str is " + item);
                msg.append(item).append(i == genericCnt - 1 ? "" : ", ");
            }
            msg.append(";");
        }

        // encapOpt hidc list
        if (hidcSupported) {
            msg.append("hidc_cap_list").append("=");
            int hidcCnt = param.getHidcCapList().size();
            for (int i = 0; i < hidcCnt; i++) {
                String item = param.getHidcCapList().get(i);
                Logger.verbose("TorriNia-RTSPEncap", "Encap hidc str is " + item);
                msg.append(item).append(i == hidcCnt - 1 ? "" : ", ");
            }
            msg.append(";");
        }

        // encapOpt vendor list
        if (param.isVendorSupported()) {
            // The vendor list depends only on its own flag, not on the two categories above, and
            // it is not named in input_category_list.
            msg.append("vendor_cap_list").append("=");
            int vendorCnt = param.getVendorCapList().size();
            for (int i = 0; i < vendorCnt; i++) {
                String item = param.getVendorCapList().get(i);
                Logger.verbose("TorriNia-RTSPEncap", "Encap hidc str is " + item);
                msg.append(item).append(i == vendorCnt - 1 ? "" : ", ");
            }
            msg.append(";");
        }

        // The whole capability stays on one header line, and this CRLF ends it.
        msg.append(crlf());
    }

    /**
     * Append the his_feature header listing the feature set.
     *
     * @param body  The message body
     * @param param The given TorriNiaParams
     */
    public static void appendHisFeature(StringBuilder body, TorriNiaParams param) {
        Logger.debug("TorriNia-RTSPEncap", "encap " + "his_feature ");
        body.append("his_feature").append(": ");
        body.append("input_feature_set=");
        // The default feature set is a HashSet, so numbers appear in the set's iteration order,
        // not in insertion order. An empty set gives "his_feature: input_feature_set=;".
        Set<Integer> mSet = param.getFeatureSet();
        Iterator set = mSet.iterator();
        while (set.hasNext()) {
            String feature = set.next().toString();
            Logger.debug("TorriNia-RTSPEncap", "Encapsulate feature set " + feature);
            body.append(feature).append(set.hasNext() ? ", " : "");
        }
        body.append(";");
        body.append(crlf());
    }

    /**
     * Encap media_capablity value.
     *
     * @param param The given param.
     */
    public static String encapMediaCapability(TorriNiaParams param) {
        // Returns null rather than an empty string when no capability is set. Otherwise it returns
        // one line, "his_media_capability: " plus the value and ";", ended by CRLF.
        String cap = null;
        Logger.info("TorriNia-RTSPEncap",
                "setMediaCapability in, media capability: " + param.getMediaCapability());
        if (null != param.getMediaCapability()) {
            cap = "his_media_capability" + ": " +
                    param.getMediaCapability() + ";" + crlf();
        } else {
            Logger.warn("TorriNia-RTSPEncap", "set media capability failed.");
        }
        return cap;
    }

    public static String crlf() {
        // Every line terminator in these messages comes from here.
        return "\r\n";
    }

    public static String formatDate() {
        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe. Locale.ENGLISH keeps the AM/PM marker and weekday name in English whatever
        // the default locale. The hour uses the 24-hour HH field next to the marker, so 2 pm
        // appears as "14" followed by "PM".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa EE",
                Locale.ENGLISH);
        return dateFormat.format(new Date());
    }
}
