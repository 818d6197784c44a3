/*
 * Reassembles RTP packets into PES frames, strips the PES headers and hands decrypted
 * elementary-stream frames to RecvQueue as PesPacket objects. Each datagram enters through
 * depacketize, which checks the fixed header, reads the timestamp, SSRC, CSRCs and optional header
 * extension, and passes the payload to writeFrame. writeFrame appends the payload to a per-stream
 * buffer and, at a marker packet, sends the buffer through doPesDepacketizer and sendEsFrame.
 * Sequence tracking, display state from the video extension and PTS wrap counting live in fields
 * shared across calls, and results and errors go to the CastCallback listener. startPlaying resets
 * assembly state, and stopDepacketizer closes the buffers and zero-fills the session key.
 */
package app.recvqueue;

import android.os.Handler;
import android.os.SystemClock;

import app.crypto.CipherSuite;
import app.log.Logger;
import app.magiclink.MagicLinkManager;
import cast.CastCallback;

import com.hihonor.torrinia.torrinia.TorriNiaSession;
import com.hihonor.torrinia.torrinia.media.recvqueue.PesPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RtpDepacketizer
{
    /**
     * Destination for assembled frames; stays null if the constructor received null.
     */
    public RecvQueue recvQueue = null;
    /**
     * Receives display, CSRC, SSRC, loss and error notifications; every call made on it here is
     * guarded by a null check.
     */
    public CastCallback listener = null;
    /**
     * Set again by every marker packet, so CSRCs and the video header extension are decoded only
     * on the first packet after a marker and skipped for the rest of the frame.
     */
    public boolean csrcPending = true;
    public boolean expandPending = true;
    /**
     * Last PTS queued for each stream, in microseconds as produced by byteArrayToLong; -1 until
     * the first frame.
     */
    public long videoTimestamp = -1;
    /**
     * RTP timestamp of the most recent packet of each stream, copied into every PesPacket built
     * for that stream.
     */
    public long videoRtpTimestamp = -1;
    /**
     * PTS of the slices currently held in sliceStream; a slice with a different PTS starts a new
     * group.
     */
    public long currTimestamp = -1;
    public long audioTimestamp = -1;
    public long audioRtpTimestamp = -1;
    /**
     * Last sequence number accepted per stream; -1 means none yet, so the next packet becomes the
     * starting point.
     */
    public int lastVideoSeq = -1;
    public int lastAudioSeq = -1;
    /**
     * SSRC adopted from the first packet; -1 until then.
     */
    public int ssrcId = -1;
    /**
     * Per-stream reassembly buffers, created lazily in writeFrame and replaced after each frame or
     * loss.
     */
    public ByteArrayOutputStream videoStream = null;
    public ByteArrayOutputStream audioStream = null;
    /**
     * Raised by trackSequence and cleared by solvePacketLoss within the same writeFrame call, so
     * between calls they are normally false.
     */
    public boolean videoLost = false;
    public boolean audioLost = false;

    private static final String LOG_TAG = "TorriNia-M-RtpDepacket";

    private static final int ONE_BYTE = 1;
    private static final int TWO_BYTES = 2;
    private static final int THREE_BYTES = 3;
    private static final int FOUR_BYTES = 4;

    private static final int RTP_CSRC_COUNT_LENGTH = 4;
    private static final int RTP_HEADER_VERSION_BIT = 6;
    /**
     * Minimum RTP frame size, the fixed header; also the minimum header-extension block size in
     * parseRtpExpandDepacketizer.
     */
    private static final int RTP_BUFFER_HEADER_LENGTH = 12;
    private static final int RTP_HEADER_IDENTIFIER_LENGTH = 2;
    private static final int RTP_TIMESTAMP_INDEX = 4;
    private static final int RTP_SSRC_LENGTH = 4;
    /**
     * 96 marks video; 97 and 98 are accepted as non-video, see isVideoPayload.
     */
    private static final int PAYLOAD_TYPE_VIDEO = 96;
    private static final int PAYLOAD_TYPE_AUDIO = 97;

    /**
     * Sequence numbers are treated as wrapping from 64999 to 0, and audio markers compute the
     * previous number modulo this value.
     */
    private static final int RECV_SEQ_LOSS_MAX = 65000;

    /**
     * Compared against a three-byte read, so it matches the PES start code 00 00 01.
     */
    private static final int PES_HEADER_IDENTIFIER = 0x00000001;
    /**
     * Start code, stream id and two-byte length come before the flags; the PES length field counts
     * only the bytes after these six.
     */
    private static final int PES_HEADER_LENGTH = 6;
    /**
     * 3 start code, 1 stream id, 2 length, 2 flag bytes, 1 header data length and 5 PTS bytes: 14
     * bytes before any ES data.
     */
    private static final int PES_HEADER_MIN_LENGTH = 14;
    private static final int PES_PTS_LENGTH = 5;

    private static final int PES_EXPAND_IDENTIFIER = 0x8E; // [10001110]

    /**
     * Low bit of the extension identifier in checkRtpExpand; when it is clear the identifier is
     * not skipped.
     */
    private static final int RTP_HAS_EXTENSION = 1;
    private static final int RTP_EXPAND_LENGTH = 2;

    /**
     * Compared with the first three extension bytes, so a valid block starts 00 10 01.
     */
    private static final int RTP_EXTENSION_PART_HEADER_IDENTIFIER = 0x1001;
    private static final int RTP_EXTENSION_PART_HEADER_IDENTIFIER_LENGTH = 3;

    /**
     * The navigation bar counts as showing only when these two bits read binary 10, bit 3 set and
     * bit 2 clear.
     */
    private static final int RTP_EXTENSION_NAVIGATION_BAR_BIT = 0x0C;
    /**
     * High nibble of the same byte holds rotation; see parseRotation.
     */
    private static final int RTP_EXTENSION_DEVICE_ROTATION_BIT = 0xF0;

    /**
     * Top three bits of extension byte 9 give the display mode; see parseDisplayMode.
     */
    private static final int RTP_EXTENSION_DISPLAY_MODE_BIT = 0xE0;
    private static final int RTP_EXTENSION_VIDEO_WIDTH_LENGTH = 2;
    private static final int RTP_EXTENSION_VIDEO_HEIGHT_LENGTH = 2;
    private static final int RTP_EXTENSION_PART_TYPE_LENGTH = 2;
    private static final int RTP_EXTENSION_PART_LENGTH_LENGTH_LENGTH = 2;

    /**
     * Collects the non-final slices of one video frame in slice mode until the last slice arrives.
     */
    public ByteArrayOutputStream sliceStream;
    /**
     * When true, video ES frames sharing a PTS are joined until expandFlags marks the last slice.
     */
    public final boolean sliceMode;
    public final int sessionKeyLength;
    /**
     * Private copy of the caller's key; stopDepacketizer overwrites it in place.
     */
    public byte[] sessionKeys;

    /**
     * Sequence number at the last multiple of 1000 and the in-order packet count since then,
     * logged by analyzeRtpPacket.
     */
    public int lastVideoAnalyzeNum = -1;
    public int lastAudioAnalyzeNum = -1;
    public int videoOrderedCount = 0;
    public int audioOrderedCount = 0;

    public Handler rtcpHandler = null;

    public int pesFlags = 0;

    public long baseTimestamp = 0;
    public long baseTimestampAux = 0;

    public int trackedCount = 0;
    public long lastSeqA = 0;
    public long lastSeqB = 0;
    public int pendingCount = 0;
    public long rtcpOffset = 0;
    public long rtcpOffsetDelta = 0;
    public long pendingTimestamp = 0;
    /**
     * Set by the first storeRtcpOffset call and never cleared here.
     */
    public boolean rtcpOffsetStored = false;

    /**
     * Display state decoded from the video header extension; displayChanged stays set until the
     * listener has been told.
     */
    public int rotation = 0;
    public boolean navigationbarShowing = false;

    /**
     * lastReceiveNanos holds microseconds from System.nanoTime; accumulatedDelay sums the delay
     * argument of every packet since the last frame was queued.
     */
    public long lastReceiveNanos = 0;
    public long accumulatedDelay = 0;

    /**
     * Raw 32-bit PTS tick value of the last PES from either stream, and the number of 2^32 wraps
     * added on top; both are used only when deviceType is 7.
     */
    public long lastPesTimestamp = 0;
    public long pesWrapCount = 0;

    public long lastReceiveMillis = 0;

    /**
     * 7 turns on RTP timestamp scaling and PTS wrap counting; any other value leaves both off.
     */
    public int deviceType = 4;
    /**
     * Single byte from the current audio packet's header extension; depacketize clears it for
     * every packet before parsing. Bit 0 opens a silence period in checkAudioSilence.
     */
    public int audioExpandFlag = 0x0;
    /**
     * 0 when no silence is pending, a positive microsecond start time during silence, and -1 for
     * one call after it ends.
     */
    public long audioSilentStart = 0;

    public int displayMode = 0;
    public int videoWidth = 0;
    public int videoHeight = 0;
    public boolean displayChanged = false;

    /**
     * Four flag bytes from the video extension; bit 3 set means more slices of the frame follow.
     * Kept until the next decoded extension or startPlaying.
     */
    public int expandFlags = 0;

    public MagicLinkManager configManager;

    /**
     * Stores the collaborators; key length and slice mode are final for the object's lifetime.
     */
    public RtpDepacketizer(RecvQueue recvQueue, CastCallback listener,
                           int length, byte[] key, Handler rtcpHandler, boolean sliceMode)
    {
        Logger.info(LOG_TAG, "RtpPacketizer Constructor in, isSliceSplice " + sliceMode);

        // A null argument is only logged, and the matching field keeps its null default.
        if (recvQueue != null)
        {
            this.recvQueue = recvQueue;
        }
        else
        {
            Logger.error(LOG_TAG, "ERROR : RtpDepacketizer with null RecvQueue");
        }

        if (listener != null)
        {
            this.listener = listener;
        }
        else
        {
            Logger.error(LOG_TAG, "ERROR : RtpDepacketizer with null RtpDepacketListener");
        }

        // The key length is stored even when the key is null; sendEsFrame decrypts only when both
        // are set.
        this.sessionKeyLength = length;
        if (key != null)
        {
            // Cloned, so zeroing in stopDepacketizer leaves the caller's array untouched.
            this.sessionKeys = key.clone();
            Logger.info(LOG_TAG, "RtpDepacketizer set session key");
        }
        else
        {
            Logger.error(LOG_TAG, "ERROR : RtpDepacketizer with null mSessionKeys");
        }

        if (rtcpHandler!=null)
        {
            this.rtcpHandler = rtcpHandler;
        }
        else
        {
            Logger.error(LOG_TAG, "ERROR : RtpDepacketizer with null RtcpHandler");
        }

        this.sliceMode = sliceMode;

        this.configManager = MagicLinkManager.getInstance();
    }

    /**
     * Resets sequence tracking, loss flags, rotation, navigation bar and expand flags and drops
     * half-built frames. SSRC, timestamps, display mode, video size, PTS wraps and sliceStream
     * keep their values.
     */
    public synchronized void startPlaying()
    {
        Logger.info(LOG_TAG, "notifyRtpDepacketizerPlaying");

        lastVideoSeq = -1;
        videoLost = false;
        lastAudioSeq = -1;
        audioLost = false;
        rotation = 0;
        navigationbarShowing = false;
        expandFlags = 0;
        try
        {
            if (videoStream != null)
            {
                videoStream.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(LOG_TAG,
                    "ERROR : notifyRtpDepacketizerPlaying, videoBaos " + e.toString());
        }

        try
        {
            if (audioStream != null)
            {
                audioStream.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(LOG_TAG,
                    "ERROR : notifyRtpDepacketizerPlaying, audioBaos " + e.toString());
            audioStream = null;
        }

        // Both buffers are dropped even after a close error; writeFrame recreates them on the next
        // packet.
        videoStream = null;
        audioStream = null;
    }

    /**
     * Closes and releases all three buffers and wipes the key; sessionKeys stays non-null and
     * keeps its length.
     */
    public synchronized void stopDepacketizer()
    {
        Logger.info(LOG_TAG, "stopRtpDepacketizer");

        try
        {
            if (videoStream != null)
            {
                videoStream.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(LOG_TAG, "ERROR : stopRtpDepacketizer, videoBaos " + e.toString());
        }

        try
        {
            if (audioStream != null)
            {
                audioStream.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(LOG_TAG, "ERROR : stopRtpDepacketizer, audioBaos " + e.toString());
        }

        try
        {
            if (sliceStream != null)
            {
                sliceStream.close();
            }
        }
        catch (IOException e)
        {
            Logger.error(LOG_TAG, "ERROR : stopRtpDepacketizer, sliceStream " + e.toString());
        }

        videoStream = null;
        audioStream = null;
        sliceStream = null;

        if (sessionKeys != null)
        {
            // A newly allocated Java array holds only zeros, so copying it over sessionKeys
            // overwrites every key byte.
            byte[] nullKey = new byte[sessionKeys.length];
            System.arraycopy(nullKey, 0, sessionKeys, 0, sessionKeys.length);
            Logger.info(LOG_TAG, "RtpDepacketizer set session key null");
        }
    }

    // returns true while the pts wrap check has to be skipped because audio was silent
    public final boolean checkAudioSilence()
    {
        // Normal case: no flag and nothing pending, so the wrap check runs.
        int flag = audioExpandFlag;
        if (flag == 0 && audioSilentStart == 0)
        {
            return false;
        }

        // Bit 0 set opens or restarts a silence period at the current microsecond time; the wrap
        // check still runs for this call.
        if ((flag & 1L) != 0)
        {
            audioSilentStart = System.nanoTime() / 1000;
            return false;
        }

        // After silence ends the check is skipped for two calls: the first adjusts the wrap count
        // and turns the start into -1, the second resets it to 0.
        long silentStart = audioSilentStart;
        if (silentStart > 0)
        {
            // estimate how often the pts wrapped while no audio was sent
            long wrapCount = ((lastPesTimestamp + (pesWrapCount << 32)) * 100 / 9
                    + System.nanoTime() / 1000 - audioSilentStart) / 47721858833L;
            // wrapCount can only raise pesWrapCount. For example, a projected position 2.5 times
            // the divisor gives 2, which replaces 1 but leaves 3 unchanged.
            if (wrapCount > pesWrapCount)
            {
                pesWrapCount = wrapCount;
                Logger.error(LOG_TAG, "audio silent pes timestamp wrap count = " + pesWrapCount);
            }
            audioSilentStart = -1;
        }
        else if (silentStart >= 0)
        {
            // Reached with nothing pending and a nonzero flag whose bit 0 is clear, so the check
            // runs.
            return false;
        }
        else
        {
            // The -1 left by the previous call goes back to idle, skipping the check once more.
            audioSilentStart = 0;
        }
        return true;
    }

    /**
     * Records arrival time in uptime milliseconds and in microseconds, and adds delay to
     * accumulatedDelay. sendEsFrame copies that total into the next PesPacket of either stream and
     * then clears it, so the packets of one frame add up their delays.
     */
    public final void updateReceiveTime(long delay)
    {
        lastReceiveMillis = SystemClock.uptimeMillis();
        lastReceiveNanos = System.nanoTime() / 1000;
        accumulatedDelay += delay;
    }

    /**
     * Parses one RTP datagram and feeds its payload to writeFrame. A failed check logs through
     * logError and drops the datagram before writeFrame, though the delay is already counted and
     * parseRtpHeader may already have stored timestamp and SSRC.
     */
    public void depacketize(byte[] rtpFrame, long delay) throws IOException
    {
        int currIndex = 0;
        int exteNum = 0;
        int exteCo = 0;
        boolean marker = false;
        boolean isVideo = false;
        int seqNumber = 0;
        boolean hasExtension = false;
        int rtpCsrcLength = 0;
        int payloadType = 0;

        updateReceiveTime(delay);

        int rtpFrameLength = checkRtpLength(rtpFrame);
        if (rtpFrameLength == -1)
        {
            return;
        }

        // First byte holds the version in bits 7-6, padding in bit 5, extension in bit 4 and the
        // CSRC count in bits 3-0; 0x92 gives version 2, extension set and two CSRCs.
        exteNum = (rtpFrame[currIndex++] & 0xFF);

        if(!checkRtpVersion(exteNum))
        {
            return;
        }

        exteCo = (exteNum >> 4) & 0x01;
        hasExtension = (exteCo == 1);

        rtpCsrcLength = exteNum & 0x0F;

        // Second byte holds the marker in bit 7 and the payload type in the low seven bits; 0xE0
        // gives marker set and type 96, which is video.
        payloadType = (rtpFrame[currIndex] & 0x7F);

        isVideo = isVideoPayload(payloadType);

        if (currIndex >= rtpFrameLength)
        {
            logError("ERROR : doRtpDepacketizer format is illegal, currIndex is " + currIndex
                    + ", Total Length is " + rtpFrameLength);
            return;
        }

        marker = (((rtpFrame[currIndex++] >> 7) & 0x01) == 1);
        // reset flags when new frame coming
        if (marker)
        {
            // A marker ends the current frame, so the next packet's CSRCs and extension are
            // decoded again.
            csrcPending = true;
            expandPending = true;
        }

        // Sequence number is read big-endian from bytes 2-3; parseRtpHeader continues at byte 4
        // with the timestamp.
        seqNumber = byteArrayToInt(rtpFrame, currIndex, RTP_HEADER_IDENTIFIER_LENGTH);
        currIndex += RTP_HEADER_IDENTIFIER_LENGTH;

        Logger.debug(LOG_TAG, "doRtpDepacketizer, " + (isVideo ? "Video" : "Audio")
                + " seqNumber: " + seqNumber);

        int rtpHeaderLength = parseRtpHeader(rtpFrame, currIndex,
                rtpFrameLength, isVideo, rtpCsrcLength);
        if (rtpHeaderLength == -1)
        {
            return;
        }
        currIndex += rtpHeaderLength;

        // Cleared for every packet, so only an audio packet carrying the extension byte has a
        // nonzero flag.
        audioExpandFlag = 0x0;
        if (hasExtension)
        {
            // Returns bytes consumed; a video extension is decoded once per frame but skipped on
            // every packet.
            int rtpExpandLength = parseExpand(rtpFrame, currIndex, rtpFrameLength, isVideo);
            if (rtpExpandLength == -1)
            {
                return;
            }
            currIndex += rtpExpandLength;
        }

        // Example: a 12-byte header with no CSRC and no extension in a 1012-byte frame leaves a
        // 1000-byte payload.
        int payloadLen = rtpFrameLength - currIndex;
        if (payloadLen <= 0)
        {
            logError("ERROR : rtp payload is unavailable "+payloadLen);
            return;
        }
        byte[] payload = new byte[payloadLen];
        System.arraycopy(rtpFrame, currIndex, payload, 0, payloadLen);

        writeFrame(marker, payloadType, seqNumber, payload); //trigger doPesDepacketizer

        // Runs after writeFrame, so the in-order counters already include this packet.
        analyzeRtpPacket(isVideo, seqNumber);
    }

    // analyze RTP packet loss every 1000 packets
    public final void analyzeRtpPacket(boolean isVideo, int seqNumber)
    {
        if (isVideo)
        {
            // At every sequence number divisible by 1000, logs how many packets trackSequence
            // counted as in order since the previous such number, then restarts the count; at 3000
            // it reports the count since 2000. The first such number only sets the baseline.
            if (seqNumber % 1000 == 0)
            {
                if (lastVideoAnalyzeNum != -1)
                {
                    Logger.info(LOG_TAG, "lastVideoRtpPacketAnalyze : "
                            + lastVideoAnalyzeNum + ", currVideoRtpPacketNum : " + seqNumber
                            + ", recv " + videoOrderedCount
                            + " ordered VideoPacket in total 1000 packets!");
                }
                videoOrderedCount = 0;
                lastVideoAnalyzeNum = seqNumber;
            }
        }
        else
        {
            if (seqNumber % 1000 == 0)
            {
                if (lastAudioAnalyzeNum != -1)
                {
                    Logger.info(LOG_TAG, "lastAudioRtpPacketAnalyze : "
                            + lastAudioAnalyzeNum + ", currAudioRtpPacketNum : " + seqNumber
                            + ", recv " + audioOrderedCount
                            + " ordered AudioPacket in total 1000 packets!");
                }
                audioOrderedCount = 0;
                lastAudioAnalyzeNum = seqNumber;
            }
        }
    }

    /**
     * Reads 1 to 4 bytes big-endian from index. Returns -1 without logging for other lengths, and
     * logs and returns -1 for a null, empty or too-short array. Bytes 01 02 with length 2 give
     * 258; four bytes with the top bit set come back negative, so FF FF FF FF also gives -1.
     */
    public final int byteArrayToInt(byte[] byteArray, int index, int length)
    {
        String message;

        if (byteArray == null || byteArray.length == 0)
        {
            message = "ERROR : byteArrayToInt fail, byteArray is null";
        }
        else if (index + length > byteArray.length)
        {
            message = "ERROR : byteArrayToInt fail, byteArray is too short";
        }
        else
        {
            switch (length)
            {
                case ONE_BYTE:
                    return byteArray[index] & 0xFF;
                case TWO_BYTES:
                    return (byteArray[index] & 0xFF) << 8
                            | byteArray[index + 1] & 0xFF;
                case THREE_BYTES:
                    return (byteArray[index] & 0xFF) << 16
                            | (byteArray[index + 1] & 0xFF) << 8
                            | byteArray[index + 2] & 0xFF;
                case FOUR_BYTES:
                    return (byteArray[index] & 0xFF) << 24
                            | (byteArray[index + 1] & 0xFF) << 16
                            | (byteArray[index + 2] & 0xFF) << 8
                            | byteArray[index + 3] & 0xFF;
                default:
                    return -1;
            }
        }

        logError(message);
        return -1;
    }

    /**
     * Decodes only a five-byte PES PTS field into microseconds; other lengths return -1. Byte 0
     * contributes its bits 1-2 as PTS bits 30-31, and bytes 1-4 give the rest with their marker
     * bits dropped, so the tick value fits in 32 bits.
     */
    public final long byteArrayToLong(byte[] byteArray, int index, int length)
    {
        String message;

        if (byteArray == null || byteArray.length == 0)
        {
            message = "ERROR : byteArrayToLong fail, byteArray is null";
        }
        else if (index + length > byteArray.length)
        {
            message = "ERROR : byteArrayToLong fail, byteArray is too short";
        }
        else
        {
            if (length != PES_PTS_LENGTH)
            {
                return -1;
            }

            // pts in 90 kHz ticks, packed over five bytes with marker bits
            long pts = (long) (byteArray[index] & 0x06) << 29
                    | (long) (byteArray[index + 1] & 0xFF) << 22
                    | (long) (byteArray[index + 2] & 0xFE) << 14
                    | (long) (byteArray[index + 3] & 0xFF) << 7;
            pts = (long) (byteArray[index + 4] & 0xFE) >> 1 | pts;

            // For device type 7 the tick count is extended past 32 bits. A drop of more than 90000
            // ticks from the previous PTS counts as a wrap unless checkAudioSilence skips the
            // check. Example: previous 4294900000 and current 50000 raise the count to 1, giving
            // 50000 + 2^32 ticks. Audio and video share lastPesTimestamp.
            if (deviceType == 7)
            {
                if (!checkAudioSilence())
                {
                    long lastPts = lastPesTimestamp;
                    if (lastPts > pts && lastPts - pts > 90000)
                    {
                        pesWrapCount += 1;
                        Logger.error(LOG_TAG, "pes timestamp wrap count = " + pesWrapCount);
                    }
                }
                // Stores the raw value before the wrap offset, so the next comparison is between
                // raw 32-bit values.
                lastPesTimestamp = pts;
                pts += pesWrapCount << 32;
            }

            // 90 kHz ticks to microseconds
            return pts * 100 / 9;
        }

        logError(message);
        return -1;
    }

    /**
     * Returns the last PTS in microseconds queued for the chosen stream, or -1 before its first
     * frame.
     */
    public long getTimestamp(boolean isVideo)
    {
        if (isVideo)
        {
            return videoTimestamp ;
        }
        else
        {
            return audioTimestamp;
        }
    }
    /**
     * Affects packets parsed after the call; 7 enables timestamp scaling in parseRtpHeader and
     * wrap counting in byteArrayToLong.
     */
    public void setDeviceType(int deviceType)
    {
        this.deviceType = deviceType;
        Logger.info(LOG_TAG, "RtpDepacketizer setDeviceType in, deviceType is " + this.deviceType);
    }

    /**
     * Reads the timestamp, SSRC and CSRC list from byte 4 and returns the bytes consumed, 8 plus 4
     * per CSRC. Returns -1 when the CSRC list would reach the end of the frame.
     */
    public final int parseRtpHeader(byte[] rtpFrame, int index, int rtpFrameLength,
                               boolean isVideo, int rtpCsrcLength)
    {
        int currIndex = index;
        // Read as a signed int, so for other device types a timestamp at or above 2^31 is stored
        // as a negative number.
        long rtpTimestamp = byteArrayToInt(rtpFrame, currIndex, RTP_TIMESTAMP_INDEX);
        // device type 7 sends its rtp timestamp in a different unit
        if (deviceType == 7)
        {
            // Masked to unsigned first and then scaled; 900 becomes 9999 after the double is
            // truncated.
            rtpTimestamp = (long) ((rtpTimestamp & 0xFFFFFFFFL) * 11.111111);
        }
        currIndex += RTP_TIMESTAMP_INDEX;
        if (isVideo)
        {
            videoRtpTimestamp = rtpTimestamp;
        }
        else
        {
            audioRtpTimestamp = rtpTimestamp;
        }

        int currSsrcIdentifier = byteArrayToInt(rtpFrame, currIndex, RTP_SSRC_LENGTH);
        currIndex += RTP_SSRC_LENGTH;
        // The first SSRC seen is adopted. A later different one is reported but not adopted, and
        // the packet is still processed.
        if (currSsrcIdentifier != ssrcId)
        {
            if (ssrcId == -1)
            {
                Logger.info(LOG_TAG, "recv ssrcIdentifier" + currSsrcIdentifier);
                ssrcId = currSsrcIdentifier;
            }
            else
            {
                notifySsrcError(currSsrcIdentifier, ssrcId);
            }
        }

        if (rtpCsrcLength > 0)
        {
            // Uses >=, so the CSRC list must leave at least one byte after it; at index 12 with
            // two CSRCs the frame must be longer than 20 bytes.
            if (currIndex+rtpCsrcLength*RTP_CSRC_COUNT_LENGTH >= rtpFrameLength)
            {
                logError("ERROR : want to read rtpCSRC, rtpCsrcLength is : "+rtpCsrcLength+
                        ", currIndex is : "+currIndex+", rtpFrameLength is : "+rtpFrameLength);
                return -1;
            }

            // CSRCs are reported once per frame; later packets of the frame only skip them.
            if (csrcPending)
            {
                int[] csrcs = new int[rtpCsrcLength];
                for (int i=0; i<rtpCsrcLength; i++)
                {
                    csrcs[i] = byteArrayToInt(rtpFrame, currIndex, RTP_CSRC_COUNT_LENGTH);
                    currIndex += RTP_CSRC_COUNT_LENGTH;
                }
                notifyRecvCsrc(csrcs);
                csrcPending = false;
            }
            else
            {
                currIndex+=rtpCsrcLength*RTP_CSRC_COUNT_LENGTH;
            }
        }

        return currIndex - index;
    }

    /**
     * For audio the extension is a single flag byte stored in audioExpandFlag, so one byte is
     * consumed; video extensions go to checkRtpExpand.
     */
    public final int parseExpand(byte[] rtpFrame, int index, int rtpFrameLength, boolean isVideo)
    {
        int currIndex = index;

        if (!isVideo)
        {
            if (currIndex >= rtpFrameLength)
            {
                logError("ERROR : want to read audio expand, currIndex is : "+currIndex+
                        ", rtpFrameLength is: "+rtpFrameLength);
                return -1;
            }

            audioExpandFlag = byteArrayToInt(rtpFrame, currIndex, 1);

            Logger.info(LOG_TAG, "audio expand " + rtpFrame[currIndex]
                    + ", mAudioExpandFlag = " + audioExpandFlag);

            currIndex += 1;

            return currIndex - index;
        }

        return checkRtpExpand(rtpFrame, currIndex, rtpFrameLength);
    }

    /**
     * Layout is a two-byte identifier, a two-byte length in bytes, then that many bytes;
     * identifier 0x0001 with length 16 consumes 20. Both bounds checks use >=, so at least one
     * payload byte must follow the extension.
     */
    private int checkRtpExpand(byte[] rtpFrame, int index, int rtpFrameLength)
    {
        int currIndex = index;

        if (currIndex+RTP_HEADER_IDENTIFIER_LENGTH+RTP_EXPAND_LENGTH >= rtpFrameLength)
        {
            logError("ERROR : want to read rtp expand, currIndex is : "+index+
                    ", rtpFrameLength is: "+rtpFrameLength);
            return -1;
        }

        int currIdentifier = byteArrayToInt(rtpFrame, currIndex, RTP_HEADER_IDENTIFIER_LENGTH);
        if ((currIdentifier & RTP_HAS_EXTENSION) == RTP_HAS_EXTENSION)
        {
            currIndex += RTP_HEADER_IDENTIFIER_LENGTH;
        }
        else
        {
            // without a valid identifier the length is read at the identifier's place
            logError("ERROR : recv RtpExpandPacket, but format is illegal, expect : " +
                    RTP_HAS_EXTENSION + ", but recv"+currIdentifier);
        }

        int rtpExpandLength = byteArrayToInt(rtpFrame, currIndex, RTP_EXPAND_LENGTH);
        currIndex += RTP_EXPAND_LENGTH;
        if (currIndex+rtpExpandLength*ONE_BYTE >= rtpFrameLength)
        {
            logError("ERROR : want to read rtp expand payload, rtpExpandLength is : "+
                    rtpExpandLength+", currIndex is : "+currIndex+", rtpFrameLength is : "
                    +rtpFrameLength);
            return -1;
        }

        byte[] expandPacket = new byte[rtpExpandLength];
        System.arraycopy(rtpFrame, currIndex, expandPacket, 0, rtpExpandLength);

        // Decoded only on the first packet after a marker; on other packets the bytes are just
        // skipped.
        if (expandPending)
        {
            parseRtpExpandDepacketizer(expandPacket);
            expandPending = false;
        }

        currIndex += rtpExpandLength;

        return currIndex - index ;
    }

    /**
     * Requires a block of at least 12 bytes, a multiple of 4, starting 00 10 01 with a nonzero
     * byte 3 whose value is not otherwise used, then decodes the part from byte 4. Any failure
     * logs and leaves the display state unchanged.
     */
    public final void parseRtpExpandDepacketizer(byte[] expandPacket)
    {
        if (expandPacket == null || expandPacket.length == 0)
        {
            logError("ERROR : rtpExpandDepacketizer, expandPacket is null");
            return;
        }

        int rtpExpandLength = expandPacket.length;

        if (rtpExpandLength < RTP_BUFFER_HEADER_LENGTH || rtpExpandLength % 4 != 0)
        {
            logError("ERROR : RtpExpandLength is illegal, length is : "+rtpExpandLength);
            return;
        }

        int currIndex = 0;
        int rtpExpandPartHeaderIdentifier = byteArrayToInt(expandPacket, currIndex,
                RTP_EXTENSION_PART_HEADER_IDENTIFIER_LENGTH);
        currIndex += RTP_EXTENSION_PART_HEADER_IDENTIFIER_LENGTH;
        if (rtpExpandPartHeaderIdentifier != RTP_EXTENSION_PART_HEADER_IDENTIFIER)
        {
            logError("ERROR : RTP_EXTENSION_PART_HEADER_IDENTIFIER format is illegal, expect : "
                    +RTP_EXTENSION_PART_HEADER_IDENTIFIER+", but recv "
                    +rtpExpandPartHeaderIdentifier);
            return;
        }

        int rtpExtensionPartLength =
                byteArrayToInt(expandPacket, currIndex, ONE_BYTE);
        currIndex += ONE_BYTE;
        if (rtpExtensionPartLength < 1)
        {
            logError("ERROR : RtpExpandPartLength is illegal, part length is : "
                    +rtpExtensionPartLength);
            return;
        }
        parseRtpExtensionPartDepacketizer(currIndex, expandPacket, rtpExpandLength);
    }

    /**
     * From index 4 the layout is two type bytes, two length bytes, byte 8 for rotation and
     * navigation bar, byte 9 for display mode, bytes 12-13 width, 14-15 height and 16-19 expand
     * flags. A 12-byte block updates only rotation and navigation bar, 16 bytes add mode and size,
     * and 20 or more also set expandFlags.
     */
    public final void parseRtpExtensionPartDepacketizer(int currIndex, byte[] expandPacket,
                                                   int rtpExpandLength)
    {
        int myCurrIndex = currIndex;

        // part type and part length are read but their values are not used
        byteArrayToInt(expandPacket, myCurrIndex, RTP_EXTENSION_PART_TYPE_LENGTH);
        myCurrIndex += RTP_EXTENSION_PART_TYPE_LENGTH;
        byteArrayToInt(expandPacket, myCurrIndex, RTP_EXTENSION_PART_LENGTH_LENGTH_LENGTH);
        myCurrIndex += RTP_EXTENSION_PART_LENGTH_LENGTH_LENGTH;

        if (myCurrIndex >= rtpExpandLength)
        {
            logError("ERROR : RTP_EXTENSION_PART format is illegal, currIndex is "+myCurrIndex+
                ", Total rtpExpandLength is " + rtpExpandLength);
            return;
        }

        // Stored directly; a rotation change alone does not set displayChanged, so it reaches the
        // listener only together with another change.
        rotation = parseRotation(myCurrIndex, expandPacket, rtpExpandLength);
        boolean isNavBarShowing =
            (expandPacket[myCurrIndex++] & RTP_EXTENSION_NAVIGATION_BAR_BIT) == 8;
        if (navigationbarShowing != isNavBarShowing)
        {
            displayChanged = true;
            navigationbarShowing = isNavBarShowing;
        }

        if (myCurrIndex >= rtpExpandLength)
        {
            logError("ERROR : RTP_EXTENSION_PART format is illegal, currIndex is "+myCurrIndex+
                    ", Total Length is "+rtpExpandLength);
            return;
        }

        // a 12 byte expand packet carries only rotation and navigation bar state
        if (rtpExpandLength <= 12)
        {
            // With only 12 bytes a navigation bar change leaves displayChanged set, and the
            // listener hears of it when a longer block arrives.
            Logger.info(LOG_TAG, "onRecvRtpExpand, no other items to depacket.");
            return;
        }

        parseDisplayMode(myCurrIndex, expandPacket, rtpExpandLength);
        // Width and height start two bytes after index + 1, at byte 12, and headerIndex comes back
        // as 16.
        int headerIndex = parseVideoSize(myCurrIndex + 1, expandPacket, rtpExpandLength);

        // The listener gets all display values in one call; displayChanged is cleared only when a
        // listener exists.
        if (listener != null && displayChanged)
        {
            Logger.info(LOG_TAG, "onRecvRtpExpand, Rotation is : "+rotation+
                    ", IsNavigationbarShowing : "+navigationbarShowing+
                    ", headerIndex: "+headerIndex+", expandPacketLength: "+rtpExpandLength);
            displayChanged = false;
            listener.onDisplayInfoChange(displayMode, videoWidth, videoHeight, rotation, navigationbarShowing);
        }

        // For a 16-byte block headerIndex equals the length, so expandFlags keeps its previous
        // value.
        if (headerIndex >= rtpExpandLength)
        {
            return;
        }

        expandFlags = byteArrayToInt(expandPacket, headerIndex, FOUR_BYTES);
    }

    /**
     * Maps the top three bits of the byte: 0x20 to 1, 0x40 to 2, 0x60 to 3 and 0x80 to 4, while
     * 0x00, 0xA0, 0xC0 and 0xE0 give 0. A change sets displayChanged.
     */
    public final void parseDisplayMode(int index, byte[] expandPacket, int rtpExpandLength)
    {
        int newDisplayMode = expandPacket[index] & RTP_EXTENSION_DISPLAY_MODE_BIT;
        switch (newDisplayMode)
        {
            case 0x20:
                newDisplayMode = 1;
                break;
            case 0x40:
                newDisplayMode = 2;
                break;
            case 0x60:
                newDisplayMode = 3;
                break;
            case 0x80:
                newDisplayMode = 4;
                break;
            default:
                newDisplayMode = 0;
                break;
        }

        if (displayMode != newDisplayMode)
        {
            Logger.info(LOG_TAG, "oldDisplayMode: " + displayMode +
                " newDisplayMode: " + newDisplayMode);
            displayChanged = true;
            displayMode = newDisplayMode;
        }
    }

    /**
     * Reads width and height as two-byte big-endian values starting two bytes after index and
     * returns the index after them; a change in either sets displayChanged.
     */
    public final int parseVideoSize(int index, byte[] expandPacket, int rtpExpandLength)
    {
        int currIndex = index;

        // width starts two bytes after the given index
        currIndex += TWO_BYTES;

        int newVideoWidth =
            byteArrayToInt(expandPacket, currIndex, RTP_EXTENSION_VIDEO_WIDTH_LENGTH);

        currIndex += RTP_EXTENSION_VIDEO_WIDTH_LENGTH;

        int newVideoHeight =
            byteArrayToInt(expandPacket, currIndex, RTP_EXTENSION_VIDEO_HEIGHT_LENGTH);

        currIndex += RTP_EXTENSION_VIDEO_HEIGHT_LENGTH;

        if (videoWidth != newVideoWidth || videoHeight != newVideoHeight)
        {
            Logger.info(LOG_TAG, "oldVideoWidth: " + videoWidth +
                    " oldVideoHeight: " + videoHeight +
                    " newVideoWidth: " + newVideoWidth +
                    " newVideoHeight: " + newVideoHeight);
            displayChanged = true;
            videoWidth = newVideoWidth;
            videoHeight = newVideoHeight;
        }

        return currIndex;
    }

    /**
     * Uses only the high nibble: exactly 0x10, 0x20 or 0x40 give 270, 180 or 90, and zero or any
     * other combination gives 0. Returns the angle without touching the rotation field.
     */
    public final int parseRotation(int index, byte[] expandPacket, int rtpExpandLength)
    {
        int deviceRotation = expandPacket[index] & RTP_EXTENSION_DEVICE_ROTATION_BIT;
        int rotation = 0;
        switch (deviceRotation)
        {
            case 0x10:
                rotation = 270;
                break;
            case 0x20:
                rotation = 180;
                break;
            case 0x40:
                rotation = 90;
                break;
            default:
                break;
        }

        return rotation;
    }

    /**
     * Checks the PES header of one reassembled frame, decodes its PTS and passes the bytes after
     * the header to sendEsFrame. It needs the start code, a length field that matches the frame or
     * is 0, a first flag byte of 0x84 and the PTS flag in the second; any failure logs and drops
     * the frame.
     */
    public final void doPesDepacketizer(int payloadType, byte[] pesFrame) throws IOException
    {
        if (pesFrame == null || pesFrame.length == 0)
        {
            logError("ERROR : doPesDepacketizer, pesFrame is null");
            return;
        }

        int currIndex = 0;
        int pesFrameLength = pesFrame.length;

        if (pesFrameLength < PES_HEADER_MIN_LENGTH)
        {
            logError("ERROR : pesFrame is Too short to be valid PES header");
            return;
        }

        int currPESHeader = byteArrayToInt(pesFrame, currIndex, THREE_BYTES);
        currIndex += THREE_BYTES;

        if (currPESHeader != PES_HEADER_IDENTIFIER)
        {
            logError("ERROR : pes header is illegal, currPESHeader is : "+
                    currPESHeader+", PES_HEADER_IDENTIFIER is : "+PES_HEADER_IDENTIFIER);
            return;
        }

        currIndex += ONE_BYTE; //skip streamId

        int pesLength = byteArrayToInt(pesFrame, currIndex, TWO_BYTES);
        currIndex += TWO_BYTES;

        // pesLength counts the bytes after the first six, so a 1006-byte frame needs 1000; 0 is
        // accepted for any size.
        if ((pesLength + PES_HEADER_LENGTH != pesFrameLength) && pesLength != 0)
        {
            logError("ERROR : pes length is illegal, pesLength is : "+pesLength+
                    ", pesFrameLength is : "+pesFrameLength);
            return;
        }

        int pesFlag = pesFrame[currIndex++] & 0xFF;
        if (pesFlag != 0x84)
        {
            logError("ERROR : pesFlag is illegal, pesFlag is : "+pesFlag);
            return;
        }

        int pesFlag2 = pesFrame[currIndex++] & 0xFF;

        // Check if Presentation Time Stamp Flag == 1
        if ((pesFlag2 & 0x80) == 0x80)
        {
            // Check if PES extension flag == 1
            boolean hasESFlag = (pesFlag2 & 0x01) == 0x01;

            int pesEopLength = pesFrame[currIndex++] & 0xFF; // PES Extension field data length (next byte)

            // PTS occupies bytes 9-13, so without an extension the ES data starts at byte 14.
            long pts = byteArrayToLong(pesFrame, currIndex, PES_PTS_LENGTH);
            currIndex += PES_PTS_LENGTH; // step ahead 5 bytes

            // Because the length byte is never negative, this reduces to an extension length of 0
            // or a clear extension flag.
            if ((pesEopLength == 0 && !hasESFlag) || pesEopLength <= 0 || !hasESFlag)
            {
                sendEsFrame(payloadType, pts, currIndex, pesFrame);
            }
            else
            {
                // The extension block starts at byte 14 and ES data one byte after it, so length 4
                // puts ES at byte 19. The frame is still sent if parsePesExpand rejects the block.
                parsePesExpand(pesFrame, currIndex, pesEopLength, pesFrameLength);
                currIndex += pesEopLength + 1;
                sendEsFrame(payloadType, pts, currIndex, pesFrame);
            }

        }
        else
        {
            logError("ERROR : pesFlag is illegal, pesFlag is : "+pesFlag2);
        }
    }

    /**
     * Requires the block to fit in the frame and start with 0x8E; the listener then receives the
     * pesExpandLength - 1 bytes after that identifier, so index 14 with length 4 delivers bytes
     * 15-17. A length of 1 carries no data and is only logged.
     */
    public final void parsePesExpand(byte[] pesFrame, int index, int pesExpandLength, int pesFrameLength)
    {
        int currIndex = index;
        if ((currIndex + pesExpandLength) > pesFrameLength)
        {
            logError("ERROR : pesExpand is illegal, pesExpandLength is : "
                    + pesExpandLength
                    + ", current Index is"+index
                    + ", pesFrameLength is : "
                    + pesFrameLength);
            return;
        }

        int pesExpandIdentifier = pesFrame[currIndex++] & 0xFF; // PES extension data byte stream id
        if (pesExpandIdentifier != PES_EXPAND_IDENTIFIER)
        {
            logError("ERROR : pesExpand is illegal, pesExpandIdentifier should be : "
                    + PES_EXPAND_IDENTIFIER
                    + ", current pesExpandIdentifier is" + pesExpandIdentifier);
            return;
        }

        if (pesExpandLength == 1)
        {
            logError("ERROR : pesExpand is illegal, PESExpandLength is : " + pesExpandLength);
        }
        else
        {
            byte[] pesExpandData = new byte[pesExpandLength - 1];
            System.arraycopy(pesFrame, currIndex, pesExpandData, 0, pesExpandData.length);
            if (listener != null)
            {
                Logger.info(LOG_TAG, "onRecvPesExpand");
                listener.onPesExpandData(pesExpandData);
            }
        }

    }

    /**
     * Cuts the ES data from currIndex, decrypts it when a key is set and magic-link mode is off,
     * and queues it as a PesPacket with the stream's RTP timestamp, arrival time, accumulated
     * delay and decrypt time.
     */
    public final void sendEsFrame(int payloadType, long pts, int currIndex, byte[] pesData)
            throws IOException
    {
        if (pesData == null || pesData.length == 0)
        {
            logError("ERROR : esFrame is null, unable to encrypt");
            return;
        }

        int newLen = pesData.length - currIndex;
        if (newLen <= 0)
        {
            logError("ERROR : esFrame is illegal, start : "
                    + currIndex
                    + ", esFrame.length is : "
                    + pesData.length);
            return;
        }

        byte[] esFrame = new byte[newLen];

        boolean isVideo = isVideoPayload(payloadType);

        System.arraycopy(pesData, currIndex, esFrame, 0, esFrame.length);

        long decryptTimeCost = 0;

        if (sessionKeyLength > 0 && sessionKeys != null && !TorriNiaSession.isMagicLink)
        {
            long decryptBeginTime = System.nanoTime();
            esFrame = CipherSuite.decrypt(sessionKeyLength, esFrame, sessionKeys);
            // Decrypt time in microseconds; values above 5000 are logged.
            decryptTimeCost = (System.nanoTime() - decryptBeginTime) / 1000;

            // A failed decryption drops the frame, and accumulatedDelay carries over into the next
            // one.
            if (esFrame == null || esFrame.length == 0)
            {
                Logger.info(LOG_TAG, "decrypt fail");
                logError("decrypt esFrame fail");
                return;
            }
            else if (decryptTimeCost > 5000)
            {
                Logger.info(LOG_TAG, "NOTICE : decrypt time cost : "+ decryptTimeCost +
                    ", before len : "+newLen+", after len : "+esFrame.length);
            }
        }

        if (isVideo)
        {
            // Bit 3 of expandFlags set marks a non-final slice.
            boolean last = (expandFlags & 0x8) != 0x8;
            if (sliceMode)
            {
                if (sliceStream == null)
                {
                    sliceStream = new ByteArrayOutputStream();
                }
                // A new PTS while slices are still buffered discards them, so slices at PTS 100
                // followed by a slice at PTS 200 lose the first group.
                if (pts != currTimestamp)
                {
                    if (sliceStream.size() > 0)
                    {
                        Logger.error(LOG_TAG, "ERROR : CurrTimestamp is " + currTimestamp
                                + ", latestTimestamp is " + pts);
                        sliceStream.close();
                        sliceStream = null;
                        sliceStream = new ByteArrayOutputStream();
                    }
                    currTimestamp = pts;
                }

                // Non-final slices are only buffered, so accumulatedDelay keeps growing until the
                // last slice is queued.
                if (!last)
                {
                    sliceStream.write(esFrame, 0, esFrame.length);
                    return;
                }

                // The last slice is joined with the buffered ones; with none buffered it is queued
                // on its own.
                if (sliceStream.size() > 0)
                {
                    sliceStream.write(esFrame, 0, esFrame.length);
                    esFrame = sliceStream.toByteArray();
                    sliceStream.close();
                    sliceStream = null;
                    sliceStream = new ByteArrayOutputStream();
                }
            }

            // update video timestamp
            videoTimestamp = pts;

            PesPacket pesPacket = new PesPacket(esFrame, pts, videoRtpTimestamp,
                    lastReceiveNanos, accumulatedDelay, decryptTimeCost);

            pesPacket.setFlags(expandFlags);
            recvQueue.putFrame(pesPacket);

        }
        else
        {
            // update audio timestamp
            audioTimestamp = pts;

            PesPacket pesPacket = new PesPacket(esFrame, pts, audioRtpTimestamp,
                    lastReceiveNanos, accumulatedDelay, decryptTimeCost);

            // The stream id slot carries the audioExpandFlag of the packet that triggered this
            // send.
            pesPacket.setStreamId(audioExpandFlag);
            recvQueue.putFrame(pesPacket);
        }

        // Cleared only after a frame is queued; every early return keeps the running total.
        accumulatedDelay = 0;
    }

    /**
     * Returns the frame length when at least the 12-byte fixed header is present, otherwise logs
     * and returns -1.
     */
    public final int checkRtpLength(byte[] rtpFrame)
    {
        String message;

        if (rtpFrame == null || rtpFrame.length == 0)
        {
            message = "ERROR : doRtpDepacketizer, rtpFrame is null";
        }
        else if (rtpFrame.length < RTP_BUFFER_HEADER_LENGTH)
        {
            message = "ERROR : rtpFrame is Too short to be valid RTP header";
        }
        else
        {
            return rtpFrame.length;
        }

        logError(message);
        return -1;
    }

    /**
     * Only 96 counts as video. 97 and 98 return false silently, and any other type is logged as an
     * error and then handled as non-video; since both depacketize and writeFrame call this, an
     * unknown type is reported more than once per packet.
     */
    public final boolean isVideoPayload(int payloadType)
    {
        switch(payloadType)
        {
            case PAYLOAD_TYPE_VIDEO:
                return true;
            case PAYLOAD_TYPE_AUDIO:
            case 98:
                break;
            default:
                logError("ERROR : Unsupported payloadType : "+payloadType);
                break;
        }

        return false;
    }

    public final boolean checkRtpVersion(int header)
    {
        // header is the first byte, 0-255, so the shift leaves just the two version bits; 0x80
        // passes, while 0x40 (version 1) and 0xA0 (padding set) fail.
        int rtpVersion = header >> RTP_HEADER_VERSION_BIT;

        String message;
        if (rtpVersion != 2)
        {
            message = "ERROR : Unsupported rtp version : "+rtpVersion;
        }
        else
        {
            int fillBit = (header >> 5) & 0x1;
            if (fillBit != 0)
            {
                message = "ERROR : Unsupported for rtp fill";
            }
            else
            {
                return true;
            }
        }

        logError(message);
        return false;
    }

    public final void notifySsrcError(int curSsrcIdentifier, int ssrcIdentifier)
    {
        // Without a listener the mismatch is not logged either.
        if (listener != null)
        {
            Logger.error(LOG_TAG, "ERROR : recv error SSRC identifier : "+curSsrcIdentifier);
            listener.onSsrcError(curSsrcIdentifier, ssrcIdentifier);
        }
    }

    public final void logError(String info)
    {
        // Logged at info level and forwarded to listener.onError, so every parse failure above
        // reaches the listener.
        Logger.info(LOG_TAG, info);
        if (listener != null && info != null)
        {
            listener.onError(info);
        }
    }

    public final void notifyRecvLoss(int ssrcIdentifier, int oldRecvNum, int currRecvNum)
    {
        // trackSequence passes the payload type as the first argument.
        Logger.error(LOG_TAG, "ERROR : ssrc id : "+ssrcIdentifier+
                ", oldRecvNumber : "+oldRecvNum+", currRecvNum : "+currRecvNum);
        if (listener != null)
        {
            listener.onRecvLoss(ssrcIdentifier, oldRecvNum, currRecvNum);
        }
    }

    public final void notifyRecvCsrc(int[] newCsrc)
    {
        // parseRtpHeader only calls this with at least one entry.
        if (newCsrc == null || newCsrc.length == 0)
        {
            logError("notifyRecvCsrc, but csrcArray is null");
            return;
        }

        if (listener != null)
        {
            Logger.info(LOG_TAG, "recv CSRC identifier, length is" + newCsrc.length);
            listener.onRecvCsrc(newCsrc);
        }
    }

    /**
     * Appends one payload to its stream's buffer, tracking order first. A video frame ends at a
     * marker packet, which is appended before decoding; an audio marker packet starts a new frame,
     * so the buffer is decoded first and the marker payload goes into a fresh buffer. Synchronized
     * with startPlaying and stopDepacketizer, which replace the same buffers.
     */
    public final synchronized void writeFrame(boolean marker, int payloadType,
                                        int seqNumber, byte[] payload) throws IOException
    {
        boolean isVideo = isVideoPayload(payloadType);
        if (videoStream == null)
        {
            videoStream = new ByteArrayOutputStream();
        }
        if (audioStream == null)
        {
            audioStream = new ByteArrayOutputStream();
        }

        if (marker && !isVideo)
        {
            if (!audioLost)
            {
                doPesDepacketizer(payloadType, audioStream.toByteArray()); // decrypt and send in queue
            }
            // Sets the expected predecessor so the marker packet passes trackSequence as in order:
            // 10 gives 9, and 0 gives 64999, which trackSequence accepts through its wrap case. A
            // gap just before an audio marker is therefore never reported.
            lastAudioSeq = ((seqNumber+RECV_SEQ_LOSS_MAX-1)%RECV_SEQ_LOSS_MAX);
            audioLost = false;
            audioStream.close();
            audioStream = null;
            audioStream = new ByteArrayOutputStream();
        }

        // Must run before the write, so a detected gap discards the partial frame before this
        // payload is added.
        trackSequence(isVideo, seqNumber, payloadType);

        if (!videoLost && isVideo)
        {
            videoStream.write(payload, 0, payload.length);
        }
        else if (!audioLost && !isVideo)
        {
            audioStream.write(payload, 0, payload.length);
        }
        else if (isVideo)
        {
            // The partial frame is discarded and restarted at this packet, so the next marker
            // decodes only data from here on.
            solvePacketLoss(isVideo, seqNumber);
            videoStream.write(payload, 0, payload.length);
        }
        else
        {
            solvePacketLoss(isVideo, seqNumber);
            audioStream.write(payload, 0, payload.length);
        }

        if (marker && isVideo)
        {
            if (!videoLost)
            {
                doPesDepacketizer(payloadType, videoStream.toByteArray());
            }
            lastVideoSeq = seqNumber;
            videoLost = false;
            videoStream.close();
            videoStream = null;
            videoStream = new ByteArrayOutputStream();
        }
    }

    /**
     * A packet is in order when it follows the last number, is the first packet, or is 0 after
     * 64999; after 5, the number 8 counts as a loss. A loss is reported, the last number moves
     * forward only if the new one is higher, and the loss flag is raised.
     */
    public final void trackSequence(boolean isVideo, int seqNumber, int payloadType)
    {
        if (!videoLost && isVideo)
        {
            if (seqNumber == lastVideoSeq+1)
            {
                ++lastVideoSeq;
                ++videoOrderedCount;
                return;
            }
            else if (lastVideoSeq == -1)
            {
                lastVideoSeq = seqNumber;
                ++videoOrderedCount;
                return;
            }
            else if (seqNumber == 0 && ((lastVideoSeq+1) == RECV_SEQ_LOSS_MAX))
            {
                lastVideoSeq = 0;
                ++videoOrderedCount;
                return;
            }

            notifyRecvLoss(payloadType, lastVideoSeq, seqNumber);

            if (seqNumber > lastVideoSeq)
            {
                lastVideoSeq = seqNumber;  // sync from this packet
            }

            videoLost = true;
        }
        else if (!audioLost && !isVideo)
        {
            if (seqNumber == lastAudioSeq+1)
            {
                ++lastAudioSeq;
                ++audioOrderedCount;
                return;
            }
            else if (lastAudioSeq == -1)
            {
                lastAudioSeq = seqNumber;
                ++audioOrderedCount;
                return;
            }
            else if (seqNumber == 0 && ((lastAudioSeq+1) == RECV_SEQ_LOSS_MAX))
            {
                lastAudioSeq = 0;
                ++audioOrderedCount;
                return;
            }

            notifyRecvLoss(payloadType, lastAudioSeq, seqNumber);

            if (seqNumber > lastAudioSeq)
            {
                lastAudioSeq = seqNumber; // sync from this packet
            }

            audioLost = true;
        }
    }

    /**
     * Discards the stream's partial frame, resynchronizes on seqNumber and clears the loss flag;
     * writeFrame calls it right after trackSequence raises that flag.
     */
    public final void solvePacketLoss(boolean isVideo, int seqNumber) throws IOException
    {
        Logger.info(LOG_TAG, "solveRtpPacketLoss in, seqNumber is "+seqNumber);
        if (isVideo)
        {
            lastVideoSeq = seqNumber;
            videoLost = false;
            videoStream.close();
            videoStream = null;
            videoStream = new ByteArrayOutputStream();
        }
        else
        {
            lastAudioSeq = seqNumber;
            audioLost = false;
            audioStream.close();
            audioStream = null;
            audioStream = new ByteArrayOutputStream();
        }
    }

    /**
     * Keeps the latest offset and stores the absolute change in rtcpOffsetDelta when it is at most
     * 1000, or 0 for larger jumps. Example: 5000 then 5300 gives 300, and then 7000 gives 0. A
     * stored offset of 0 makes the next call initialize again.
     */
    public void storeRtcpOffset(long newRtcpOffset)
    {
        long newVal = newRtcpOffset;
        Logger.info(LOG_TAG, "RTCP Stored offset " + newVal);

        rtcpOffsetStored = true;

        if (rtcpOffset == 0) // initialize
        {
            rtcpOffset = newVal;
            return;
        }

        long delta = (newVal > rtcpOffset)
                ? newVal - rtcpOffset
                : rtcpOffset - newVal;

        if (delta <= 1000)
        {
            rtcpOffsetDelta = delta;
        }
        else
        {
            rtcpOffsetDelta = 0;
        }

        rtcpOffset = newVal;
    }
}
