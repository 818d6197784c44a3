/*
 * Runs the system ping command against one IP address on a dedicated HandlerThread and turns its
 * text output into PingCallback notifications. startPing posts a message carrying count and
 * interval; PingHandler runs doPingOperate on the ping thread, which starts the process and two
 * reader threads for its output and error streams. The output reader feeds each line to
 * checkPingResult, which logs per-reply times, reports unreachable errors and classifies the final
 * rtt summary line. localIp is shared state: when invalid or after release it is null and all
 * pinging is skipped.
 */
package app.tools;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.rtsp.net.NetSession;
import app.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingTool {
    private static final String TAG = "TorriNia-T-PingTool";
    /**
     * Needs at least two digits, so time=12.3 ms or time=12 ms match but time=5 ms does not.
     */
    public static final Pattern rttPattern = Pattern.compile("time=([0-9]+\\.?[0-9]+) ms", Pattern.CASE_INSENSITIVE);
    public static final Pattern destNetUnreachablePattern = Pattern.compile("Destination Net Unreachable", Pattern.CASE_INSENSITIVE);
    public static final Pattern destHostUnreachablePattern = Pattern.compile("Destination Host Unreachable", Pattern.CASE_INSENSITIVE);
    public static final Pattern networkUnreachablePattern = Pattern.compile("Network is unreachable", Pattern.CASE_INSENSITIVE);
    /* string 'rtt min/avg/max/mdev' group 1/2/3/4 */
    public static final Pattern rttSummaryPattern = Pattern.compile("rtt\\s+min\\/avg\\/max\\/mdev\\s+=\\s+(\\d+\\.\\d+)\\/(\\d+\\.\\d+)\\/(\\d+\\.\\d+)\\/(\\d+\\.\\d+)\\s+ms");
    public final HandlerThread pingThread;
    public final PingHandler handler;
    public String localIp = null;
    public PingCallback torriNiaCallback = null;

    public PingTool(final String localIp) {
        Logger.info(TAG, "PingTool Constructor in");
        // An invalid address leaves localIp null, which makes startPing and doPingOperate return
        // without doing anything.
        if (!NetSession.isValidIp(localIp)) {
            Logger.error(TAG, "ERROR : PingTool Constructor in, localIp is illegal");
        } else {
            this.localIp = localIp;
        }

        // The thread is started before its looper is fetched, because getLooper waits for a
        // running thread.
        pingThread = new HandlerThread("PingThread");
        pingThread.start();
        handler = new PingHandler(pingThread.getLooper());
        Logger.info(TAG, "PingTool Constructor out");
    }

    /**
     * Runs the ping command against the local ip and parses its output.
     */
    public final void doPingOperate(final int count, final int interval) {
        if (null == localIp) {
            return;
        }

        // The interval is given in milliseconds and converted to seconds for ping; count 5 and
        // interval 200 give "ping -c 5 -i 0.2 " followed by the address.
        final String pingCommand = "ping -c " + count + " -i " + (double) interval / 1000 + " " + localIp;
        Process ping = null;

        try {
            try {
                ping = Runtime.getRuntime().exec(pingCommand);
                final Thread inputThread = new OutputStreamReader(ping.getInputStream());
                inputThread.start();
                final Thread errorThread = new ErrorStreamReader(ping.getErrorStream());
                errorThread.start();
                // Waits only for the output reader; the process is destroyed in the finally block
                // as soon as that reader stops, which it does after the summary line or a read
                // limit.
                inputThread.join();
            } catch (final RuntimeException | IOException | InterruptedException exception) {
                Logger.error(TAG, "ERROR : doPingOperate Exception");
            }
        } finally {
            if (ping != null) {
                try {
                    ping.destroy();
                } catch (final Exception ignore) {
                    Logger.error(TAG, "ERROR : doPingOperate Exception : destroy ping process exception.");
                }
            }
        }
    }

    /**
     * Check input string return true while finded ping result
     */
    public final boolean checkPingResult(final String content) {
        // Returns true only for the rtt summary line; every other line, matched or not, returns
        // false so the reader keeps going.
        if (content == null || "".equals(content)) {
            return false;
        }

        try {
            final Matcher rtt = rttPattern.matcher(content);
            if (rtt.find()) {
                //Get rtt
                if (Double.parseDouble(rtt.group(1)) >= 50) {
                    Logger.error(TAG, "NOTICE : Bad rtt time : " + rtt.group());
                }
                return false;
            }

            final Matcher destNetUnreachable = destNetUnreachablePattern.matcher(content);
            // The checks run in a fixed order and the first match wins, each notifying at most one
            // callback.
            if (destNetUnreachable.find()) {
                //destination net unreachable
                Logger.error(TAG, "NOTICE : PingResult : " + destNetUnreachable.group());
                if (torriNiaCallback != null) {
                    torriNiaCallback.onNetUnreachable();
                }
                return false;
            }

            final Matcher destHostUnreachable = destHostUnreachablePattern.matcher(content);
            if (destHostUnreachable.find()) {
                //destination host unreachable
                Logger.error(TAG, "NOTICE : PingResult : " + destHostUnreachable.group());
                if (torriNiaCallback != null) {
                    torriNiaCallback.onHostUnreachable();
                }
                return false;
            }

            final Matcher networkUnreachable = networkUnreachablePattern.matcher(content);
            if (networkUnreachable.find()) {
                //network is unreachable
                Logger.error(TAG, "NOTICE : PingResult : " + networkUnreachable.group());
                if (torriNiaCallback != null) {
                    torriNiaCallback.onNetworkUnreachable();
                }

                return false;
            }

            //Ping summary line
            final Matcher rttSummaryMatch = rttSummaryPattern.matcher(content);
            if (rttSummaryMatch.find()) {
                final String avgRtt = rttSummaryMatch.group(2);
                Double.parseDouble(rttSummaryMatch.group(4));
                // Classified by the average: below 10 ms calls onNetworkGood, 10 to under 50 ms
                // only logs, 50 ms or more calls onNetworkBad. Example: 1.2/8.4/15.0/3.1 gives avg
                // 8.4, so onNetworkGood and true.
                if (Double.parseDouble(avgRtt) < 10.0) {
                    Logger.info(TAG, "NOTICE : PingResult : " + rttSummaryMatch.group() + ", network is good");
                    if (torriNiaCallback != null) {
                        torriNiaCallback.onNetworkGood();
                    }
                } else if (Double.parseDouble(avgRtt) < 50.0) {   //network is normal
                    Logger.info(TAG, "NOTICE : PingResult : " + rttSummaryMatch.group() + ", network is normal");
                } else if (Double.parseDouble(avgRtt) >= 50.0) {   //network is bad
                    Logger.error(TAG, "NOTICE : PingResult : " + rttSummaryMatch.group() + ", network is bad");
                    if (torriNiaCallback != null) {
                        torriNiaCallback.onNetworkBad();
                    }
                } else {
                    Logger.info(TAG, "NOTICE : PingResult : " + rttSummaryMatch.group());
                }
                return true;
            }
        } catch (final IllegalStateException | IndexOutOfBoundsException | NumberFormatException exp) {
            Logger.error(TAG, "ERROR : PingResultCheck Exception : " + exp.toString());
        }
        return false;
    }

    public void pausePing() {
        Logger.info(TAG, "pausePing in");
        // Removes only pending requests; a ping already running on the ping thread continues to
        // the end.
        handler.removeMessages(MsgID.MSG_PING);
    }

    public void release() {
        Logger.info(TAG, "release in");
        if (pingThread != null) {
            // quit returns false if the thread's looper could not be stopped.
            Logger.info(TAG, "PingThread quit returns : " + pingThread.quit());
        } else {
            Logger.info(TAG, "mPingThread is null");
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        } else {
            Logger.error(TAG, "ERROR : release in, but PingThread is null");
        }
        // Clearing the address makes later startPing calls return early.
        localIp = null;
    }

    public void setTorriNiaPingCallback(final PingCallback callback) {
        Logger.info(TAG, "setTorriNiaPingCallback in");
        torriNiaCallback = callback;
    }

    public void startPing(final int pingCount, final int intervalTime) {
        if (null == localIp) {
            return;
        }

        // Only 1 to 60 pings per request are accepted; other counts are silently ignored.
        if (pingCount <= 0 || pingCount > 60) {
            return;
        }

        // A still-pending request is replaced, so at most one queued request waits behind a
        // running ping.
        handler.removeMessages(MsgID.MSG_PING);
        final Message tmpmsg = handler.obtainMessage(MsgID.MSG_PING, pingCount, intervalTime);
        handler.sendMessage(tmpmsg);
    }

    /**
     * Drains the process error stream so the process cannot stall on a full pipe, and logs
     * whatever it collected.
     */
    public static class ErrorStreamReader extends Thread {
        public final InputStream errorStream;

        public ErrorStreamReader(final InputStream errorStream) {
            this.errorStream = errorStream;
        }

        @Override
        public void run() {
            if (null == errorStream) {
                return;
            }

            final BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, Charset.forName("UTF-8")));
            final StringBuilder outputContent = new StringBuilder(256);
            try {
                try {
                    int inputChar;
                    while ((inputChar = reader.read()) != -1) {
                        outputContent.append((char) (inputChar));
                        // Stops collecting once 100000 characters are buffered.
                        if (outputContent.length() >= 100_000) {
                            Logger.error(TAG, "ERROR : doPingOperate ErrorStream read too long");
                            break;
                        }
                    }
                } catch (final IOException iex) {
                    Logger.error(TAG, "ERROR : doPingOperate errorStream read Exception");
                }
            } finally {
                try {
                    if (outputContent.length() > 0) {
                        Logger.error(TAG, "ERROR : doPingOperate errorStream : " + outputContent.toString());
                    }
                    reader.close();
                    errorStream.close();
                } catch (final IOException ie) {
                    Logger.error(TAG, "ERROR : doPingOperate close errorStream Exception");
                }
            }
        }
    }

    /**
     * An inner class so that it can call checkPingResult on the owning PingTool.
     */
    public class OutputStreamReader extends Thread {
        public final InputStream inputStream;

        public OutputStreamReader(final InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            if (null == inputStream) {
                return;
            }

            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
            final StringBuilder outputContent = new StringBuilder(256);
            try {
                int inputChar;
                int count = 0;
                while ((inputChar = reader.read()) != -1) {
                    outputContent.append((char) (inputChar));

                    // The buffer holds one line at a time: it is checked on each newline and
                    // cleared unless it was the summary.
                    if (inputChar == '\n') {
                        //Check ping result
                        ++count;
                        // Reading stops after more than 100 lines even if no summary line has
                        // appeared.
                        if (count > 100) {
                            Logger.error(TAG, "ERROR : doPingOperate InputStream read too many lines");
                            break;
                        }

                        if (checkPingResult(outputContent.toString())) {
                            break;
                        } else {
                            outputContent.setLength(0);
                        }
                    }

                    // A single line reaching 512 characters without a newline also ends reading.
                    if (outputContent.length() < 512) {
                        continue;
                    }

                    Logger.error(TAG, "ERROR : doPingOperate InputStream read too long");
                    break;
                }
            } catch (final IOException iex) {
                Logger.error(TAG, "ERROR : doPingOperate InputStream read Exception");
            } finally {
                try {
                    reader.close();
                    inputStream.close();
                } catch (final IOException ie) {
                    Logger.error(TAG, "ERROR : doPingOperate close errorStream Exception");
                }
            }
        }
    }

    public class PingHandler extends Handler {
        public PingHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MsgID.MSG_PING: {
                    // Runs on the ping thread's looper, so the blocking ping keeps other work off
                    // the caller's thread; arg1 is the count and arg2 the interval in
                    // milliseconds.
                    doPingOperate(msg.arg1, msg.arg2);
                    break;
                }
                default:
                    Logger.error(TAG, "ERROR : unknown msg : " + msg.what);
                    break;
            }
        }
    }

    private static class MsgID {
        static final int MSG_PING = 103;

        private MsgID() {
        }
    }
}
