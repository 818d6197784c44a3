/*
 * Carries remote-control input between this device and a peer in a framed binary format with a
 * 10-byte header. Each send method zeroes the shared outBuffer, writes an event body at index 10
 * through one of the write…Body helpers, pads it to an even length, and has writeHeader fill bytes
 * 0 to 9 with the total length. It then encrypts the packet with CipherSuite and writes it to the
 * stream, hands the buffer to the MagicLink session, or writes it plain. readPacket fills inBuffer
 * from the stream or a MagicLink frame and splits it into packets by their length fields, keeping
 * an incomplete tail for the next read. Each packet goes to parseAndDispatch, which decrypts it
 * and forwards type-2 packets to the registered event processor. All senders share outBuffer and
 * the reader shares inBuffer and pendingLen, so each side expects one call at a time, and
 * positions are scaled from the window size to the video size set through the setters.
 */
package callback;

import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.crypto.CipherSuite;
import app.magiclink.MagicLinkManager;
import app.magiclink.MagicLinkSession;
import app.remotectrl.RemoteCtrlEventProcessor;

import com.hihonor.torrinia.torrinia.TorriNiaSession;
import com.hihonor.hisightsdk.RemoteCtrlInputMethodEvent;
import com.hihonor.hisightsdk.RemoteCtrlVirtualKeyEvent;
import com.hihonor.hisightsdk.RemoteCtrlWheelEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import app.channel.ByteUtils;
import app.log.Logger;

public class RemoteCtrlPack {
    private static final String TAG = "TorriNia-RemoteCtrlPack";

    /**
     * Volatile, so the double-checked locking in getInstance publishes a fully constructed object
     * to threads that skip the lock.
     */
    public static volatile RemoteCtrlPack instance = null;

    /**
     * Monitor that getInstance locks while creating the shared instance.
     */
    public static final Object lock = new Object();

    /**
     * Receiver for incoming type-2 packets; parseAndDispatch logs and drops them while this is
     * null.
     */
    public RemoteCtrlEventProcessor eventProcessor;

    /**
     * Cipher id that encryptPacket and decryptPacket pass to CipherSuite as the type; setKeyIndex
     * also derives encrypt from it.
     */
    public int keyIndex = 0;

    /**
     * When true and MagicLink mode is off, outgoing packets are encrypted and incoming ones
     * decrypted; it starts true until setKeyIndex changes it.
     */
    public boolean encrypt = true;

    /**
     * 16-byte key filled in place by setKey and zeroed in place by clearKey; getKey hands out this
     * same array.
     */
    public byte[] key = new byte[16];

    /**
     * Bit 0 enables the extra meta-state log line in sendKeyEvent.
     */
    public int logFlags = 1;

    /**
     * Build area for one outgoing packet: bytes 0 to 9 are the header from writeHeader and the
     * body starts at index 10, and encryptPacket accepts at most these 490 bytes.
     */
    public byte[] outBuffer = new byte[490];

    /**
     * Receive area 16 bytes larger than outBuffer, which is the growth encryptPacket adds, so the
     * largest encrypted packet (490 + 16 = 506) fits in one read.
     */
    public byte[] inBuffer = new byte[506];

    /**
     * Bytes of an unfinished packet kept at the start of inBuffer for the next read.
     */
    private int pendingLen = 0;

    /**
     * Window position and size, and the negotiated video size. They are volatile, so a setter's
     * write on one thread is seen by encoders running on another.
     */
    public volatile int winX = 0;

    public volatile int winY = 0;

    /**
     * The defaults equal videoWidth and videoHeight, so until a setter runs, positions pass
     * through unchanged, e.g. x 300 gives 300 / 1920 × 1920 = 300.
     */
    public volatile int winWidth = 1920;

    public volatile int winHeight = 720;

    /**
     * Size that relative 0..1 positions are multiplied by before being written as 16-bit values.
     */
    public volatile int videoWidth = 1920;

    public volatile int videoHeight = 720;

    /**
     * When non-empty, parseAndDispatch uses the tagged dispatch call with this string.
     */
    public String processorKey = "";

    /**
     * Compared with 1002 in writeMotionEventBody, where that value turns off the bounds check on
     * finger positions.
     */
    public int deviceType = 0;

    /**
     * MagicLink channel used in place of the streams while TorriNiaSession.isMagicLink is set.
     */
    public MagicLinkManager shareManager;

    /**
     * Fields decoded from the first four bytes of a packet; bytes 4 to 9 are not read, and
     * headerSize is set to 10 on every successful parse.
     */
    public static class PacketHeader {

        public int type;

        public int length;

        public int version;

        /**
         * parseHeader sets this to false every time it succeeds.
         */
        public boolean encrypted;

        public int headerSize;

        public int getType() {
            return type;
        }

        public int getLength() {
            return length;
        }

        /**
         * Only version 0 is accepted; readPacket drops the rest of its buffer on any other value.
         */
        public boolean isVersionValid() {
            return version == 0;
        }

        /**
         * Needs four bytes from startOffset; otherwise it returns 0 and leaves every field as it
         * was, which for a new header means type 0 and length 0. Length is big-endian in bytes 2
         * and 3, e.g. 0x00 0x26 gives 38.
         */
        public int parseHeader(byte[] data, int startOffset) {
            if (startOffset < 0 || (startOffset + 3) >= data.length) {
                Logger.d(TAG, "resolveNaked overflow, not expect go in");
                return 0;
            } else {
                // The byte is sign-extended before the shift, so the 0x07 mask keeps just the
                // three version bits, e.g. 0xE0 becomes -32, shifts to -1 and masks to 7.
                version = (data[startOffset] >> 5) & 0x07;
                encrypted = false;
                type = (data[startOffset + 1] & 0x7f);
                length = ((data[startOffset + 2] & 0xff) << 8) | (data[startOffset + 3] & 0xff);
                headerSize = 10;
                return headerSize;
            }
        }

    }

    /**
     * The unlocked test skips the lock once the instance exists, and the second test inside the
     * lock stops two threads that both saw null from creating two objects.
     */
    public static RemoteCtrlPack getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RemoteCtrlPack();
                }
            }
        }
        return instance;
    }

    public RemoteCtrlPack() {
        // The MagicLink manager is bound once here, and its session is looked up by name on each
        // send and receive.
        shareManager = MagicLinkManager.getInstance();
    }

    /**
     * One read can hold several packets back to back. Each one is cut out using its own length
     * field. The result is 0 in every case except a null stream or its end, which give -1.
     */
    public int readPacket(DataInputStream inputStream) throws IOException {
        int bufferLen;
        // In MagicLink mode each call takes one whole frame, and nothing carries over between
        // frames because keepPending does nothing in this mode.
        if (TorriNiaSession.isMagicLink) {
            // MagicLink mode
            MagicLinkSession.DataFrame f = shareManager.receiveRemoteControl(MagicLinkManager.remoteSessionName);
            if (f == null) {
                return 0;
            }
            bufferLen = f.length;
            System.arraycopy(f.data, 0, inBuffer, 0, f.length);
        } else {
            if (null == inputStream) {
                Logger.d(TAG, "readPacket, inputStream null. ");
                return -1;
            }
            // A packet split across two reads is kept at the start of inBuffer, and the next read
            // appends the rest of it.
            try {
                // Reads after any kept bytes and asks for at most the space left, so the total
                // stays within the 506-byte buffer.
                bufferLen = inputStream.read(inBuffer, pendingLen, 506 - pendingLen);
            } catch (IOException e) {
                // Drops the kept bytes on failure, so a later read does not splice new data onto a
                // stale fragment.
                pendingLen = 0;
                throw e;
            }
            if (bufferLen > 0) {
                // read reports only the new bytes; adding pendingLen makes bufferLen count from
                // the start of inBuffer, e.g. 12 kept plus 26 read gives 38.
                bufferLen += pendingLen;
            }
        }
        // Cleared before parsing, and keepPending sets it again if this buffer ends mid-packet. A
        // read that returns 0 or -1 therefore discards any kept bytes.
        pendingLen = 0;
        if (bufferLen <= 0) {
            // the end of the stream ends the reader, which would otherwise poll a closed channel
            return bufferLen < 0 ? -1 : 0;
        }
        Logger.d(TAG, "readPacket bufferLen:" + bufferLen);

        // Example: 50 bytes holding a 38-byte packet and the first 12 bytes of another. The first
        // is dispatched and offset becomes 38; the second's length exceeds the 12 bytes left, so
        // those 12 move to the front for the next read.
        int offset = 0;
        while (offset < bufferLen) {
            // Fewer than four bytes left means no complete header, so the rest of the buffer is
            // kept for the next read.
            if (offset + 3 >= bufferLen) {
                return keepPending(offset, bufferLen);
            }
            PacketHeader header = new PacketHeader();
            header.parseHeader(inBuffer, offset);
            // An unknown version drops this packet and every byte after it, and nothing is kept.
            if (!header.isVersionValid()) {
                return 0;
            }

            int length = header.getLength();
            // A length of 0 would never advance the offset and would loop forever. A length longer
            // than the remaining bytes means the rest of the packet is still to come.
            if (length > 506 || length <= 0) {
                // An out-of-range length drops the remainder of the buffer in the same way as a
                // bad version.
                return 0;
            }
            if ((bufferLen - offset) < length) {
                return keepPending(offset, bufferLen);
            }

            // Each packet gets its own array because decryption works on the whole array length
            // and inBuffer is reused by the next read.
            byte[] packet = new byte[length];
            System.arraycopy(inBuffer, offset, packet, 0, length);
            // The return value is ignored, so a packet that fails to decrypt is skipped and
            // parsing continues with the next one.
            parseAndDispatch(packet);

            offset += length;
        }
        return 0;
    }

    /**
     * Moves the unparsed tail to the start of inBuffer and records its size, e.g. offset 38 of 50
     * moves 12 bytes. System.arraycopy copes with the overlapping ranges, and in MagicLink mode
     * the tail is dropped instead.
     */
    private int keepPending(int offset, int bufferLen) {
        if (!TorriNiaSession.isMagicLink) {
            pendingLen = bufferLen - offset;
            System.arraycopy(inBuffer, offset, inBuffer, 0, pendingLen);
        }
        return 0;
    }

    /**
     * Navigation keys, back, and four numeric key codes. With isMediaKey, fillKeyData uses this to
     * filter what sendKeyEvent forwards when pro is 4.
     */
    public final boolean isSupportedKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BACK:
            // device-specific key codes
            case 741:
            case 742:
            case 743:
            case 744:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Makes an odd body length even by appending one zero byte at outBuffer[offset + ret +
     * targetIndex], e.g. a 7-byte body at offset 10 gets byte 17 and becomes 8. If the body
     * already fills length, it returns 0, and the callers then send nothing.
     */
    public final int padToEvenLength(int ret, int length, int offset, int targetIndex) {
        if (ret % 2 != 0) {
            if (ret < length) {
                outBuffer[offset + ret + targetIndex] = 0;
                ret++;
            } else {
                Logger.d(TAG, "convertMotionEvent2UibcFormat insufficient size: " + ret);
                ret = 0;
            }
        }
        return ret;
    }

    /**
     * Decrypts unless encryption is off or MagicLink mode is on, then forwards type 2 to the event
     * processor and ignores other types. It returns -1 on a decrypt failure and 0 in every other
     * case, including a missing processor.
     */
    public final int parseAndDispatch(byte[] decryptBuffer) {
        byte[] finalBuffer = decryptBuffer;
        if (encrypt && !TorriNiaSession.isMagicLink) {
            finalBuffer = decryptPacket(decryptBuffer, getKey());
        }
        if (finalBuffer == null)
        {
            return -1;
        }
        PacketHeader header = new PacketHeader();
        // A packet shorter than four bytes leaves the new header at type 0, so it is not
        // dispatched.
        header.parseHeader(finalBuffer, 0);

        if (header.getType() == 2) {
            Logger.d(TAG, "parseData hwInput len = " + finalBuffer.length);
            try {
                if (this.eventProcessor == null) {
                    Logger.e(TAG, "remoteCtrlEventProcessor is null");
                    return 0;
                }
                if (!TextUtils.isEmpty(processorKey)) {
                    // The full packet, header included, goes to the processor with 2 as the event
                    // kind.
                    eventProcessor.dispatchEventWithTag(2, finalBuffer.length, finalBuffer, processorKey);
                } else {
                    eventProcessor.dispatchEvent(2, finalBuffer.length, finalBuffer);
                }
            } catch (RemoteException ex) {
                Logger.e(TAG, "remoteCtrlEventProcessor remote exception");
            }
        }
        return 0;
    }

    /**
     * Zeroes in place, so every holder of the same array, including callers of getKey, sees the
     * zeroed bytes.
     */
    public final void clearBytes(byte[] keyBytes) {
        if (keyBytes == null) {
            return;
        }
        for (int i = 0; i < keyBytes.length; i++) {
            keyBytes[i] = 0;
        }
    }

    /**
     * Returns true for every id. Any non-zero id turns encryption on, and the id itself goes to
     * CipherSuite with each packet.
     */
    public boolean setKeyIndex(int index) {
        this.keyIndex = index;
        // The negotiated cipher id: 0 means none, and packets then go out and come in plain.
        this.encrypt = index != 0;
        return true;
    }

    public void setDeviceType(int type) {
        this.deviceType = type;
        Logger.w(TAG, "deviceType is " + this.deviceType);
    }

    /**
     * A null processor is accepted and only logged, and incoming type-2 packets are then dropped
     * in parseAndDispatch. A null or empty key selects the untagged dispatch.
     */
    public void setEventProcessor(RemoteCtrlEventProcessor processor, String key) {
        if (processor == null) {
            Logger.d(TAG, "setRemoteCtrlEventProcessor null processor");
        }
        this.eventProcessor = processor;
        this.processorKey = key;
        Logger.d(TAG, "setRemoteCtrlEventProcessor OK");
    }

    /**
     * Copies the first 16 bytes into the existing key array, so extra bytes are ignored. A null or
     * shorter array is refused with false and the old key stays.
     */
    public boolean setKey(byte[] newKey) {
        if (newKey == null || newKey.length < 16) {
            return false;
        }
        System.arraycopy(newKey, 0, key, 0, 16);
        return true;
    }

    /**
     * Non-positive sizes are rejected and the previous window stays in use; the stored width and
     * height become the divisors in every position mapping.
     */
    public void setSurfaceWinDimensions(int width, int height, int x, int y) {
        Logger.v(TAG, "setSurfaceWinDimensions, width:" + width + "height:" + height + "winX:" + x + "winY:" + y);
        if (width <= 0 || height <= 0) {
            Logger.v(TAG, "setSurfaceWinDimensions invalid parameters.");
            return;
        }
        this.winWidth = width;
        this.winHeight = height;
        this.winX = x;
        this.winY = y;
    }

    /**
     * Non-positive sizes are ignored; the stored size multiplies every relative position.
     */
    public void setVideoDimensions(int width, int height) {
        Logger.v(TAG, "setVideoDimensions, width:" + width + "height:" + height);
        if (width <= 0 || height <= 0) {
            Logger.v(TAG, "setVideoDimensions invalid parameters, width:" + width +
                    "height:" + height);
            return;
        }
        this.videoWidth = width;
        this.videoHeight = height;
    }

    /**
     * Scales relative positions to the video size, writes x and y as 2-byte values followed by
     * three 4-byte fields, and returns the index after the last byte. Example: x 0.25 with
     * videoWidth 1920 gives 480.
     */
    public final int writePointerFields(double x, double y, int pressure, int tiltOrientation,
                                   int prefOrientation, int index) {
        double finalWidth = x * videoWidth;
        double finalHeight = y * videoHeight;
        index += ByteUtils.writeBytes((int) finalWidth, 2, outBuffer, index);
        index += ByteUtils.writeBytes((int) finalHeight, 2, outBuffer, index);
        index += ByteUtils.writeBytes(pressure, 4, outBuffer, index);
        index += ByteUtils.writeBytes(tiltOrientation, 4, outBuffer, index);
        index += ByteUtils.writeBytes(prefOrientation, 4, outBuffer, index);
        return index;
    }

    /**
     * Writes one pointer's current sample, or its history, at index and returns the index after
     * them, or -1 once a sample falls outside the window. The current sample starts with a
     * pointer-id byte; the history starts with a 4-byte count and carries no id.
     */
    public final int writePointerData(MotionEvent event, int index, int pointerIndex,
                                 boolean isHistory) {
        if (!isHistory) {
            double relativeX = (double) event.getX(pointerIndex) / winWidth;
            double relativeY = (double) event.getY(pointerIndex) / winHeight;
            int pointerId = event.getPointerId(pointerIndex);
            // Pressure and both axes are sent as fixed-point millionths, e.g. pressure 0.75
            // becomes 750000 and a tilt of 0.5 rad becomes 500000.
            int pressure = (int) (event.getPressure(pointerIndex) * 1000000);
            int tiltOrientation = (int) (event
                    .getAxisValue(MotionEvent.AXIS_TILT, pointerIndex) * 1000000);
            int prefOrientation = (int) (event
                    .getAxisValue(MotionEvent.AXIS_ORIENTATION, pointerIndex) * 1000000);
            // Positions are divided by the window size first, so the range check rejects any point
            // outside the window, e.g. x 2000 on a 1920-wide window gives 1.04.
            if (!((relativeX >= 0) && (relativeX <= 1) && (relativeY >= 0) && (relativeY <= 1))) {
                Logger.e(TAG, "construct current stylus event, wrong dim parameter Nego: " +
                        videoWidth + "," + videoHeight + " video: " + winWidth +
                        "," + winHeight);
                index = -1;
            } else {
                outBuffer[index] = (byte) (pointerId & 0xFF);
                index++;
                index = writePointerFields(relativeX, relativeY, pressure, tiltOrientation,
                                                        prefOrientation, index);
            }
        } else {
            // The same cap of ten is used in writeStylusEventBody's size estimate, so the count
            // written here agrees with that check.
            int historySize = Math.min(event.getHistorySize(), 10); // at most 10 history entries
            index = index + ByteUtils.writeBytes(historySize, 4, outBuffer, index);
            for (int j = 0; j < historySize; j++) {
                double relativeX = (double) event.getHistoricalX(pointerIndex, j) / winWidth;
                double relativeY = (double) event.getHistoricalY(pointerIndex, j) / winHeight;
                int pressure = (int) (event.getHistoricalPressure(pointerIndex, j) * 1000000);
                int tiltOrientation = (int) (event.getHistoricalAxisValue(MotionEvent
                        .AXIS_TILT, pointerIndex, j) * 1000000);
                int prefOrientation = (int) (event.getHistoricalAxisValue(MotionEvent
                        .AXIS_ORIENTATION, pointerIndex, j) * 1000000);
                if (!((relativeX >= 0) && (relativeX <= 1) && (relativeY >= 0) &&
                        (relativeY <= 1))) {
                    Logger.e(TAG, "construct history stylus event, wrong dim parameter Nego: " +
                            videoWidth + "," + videoHeight + " video: " + winWidth +
                            "," + winHeight);
                    // The first out-of-range history sample abandons the whole event.
                    index = -1;
                    break;
                }
                index = writePointerFields(relativeX, relativeY, pressure, tiltOrientation,
                                                         prefOrientation, index);
            }
        }
        return index;
    }

    public void clearKey() {
        clearBytes(this.key);
    }

    /**
     * Writes the finger pointer block from outBase + 3: a count byte, then five bytes per pointer
     * (id, x high, x low, y high, y low), so pointer j starts at outBase + 4 + 5j. It returns
     * false at the first pointer outside the window, and the caller then sends nothing.
     */
    public final boolean writeMotionEventBody(MotionEvent event, int outBase) {
        // The count is a single byte; the size check in constructMotionEventBody allows at most 42
        // pointers in 217 bytes (4 + 5 × 42 = 214), well below 256.
        outBuffer[outBase + 3] = (byte) event.getPointerCount();
        boolean isValid = true;
        for (int j = 0; j < event.getPointerCount(); j++) {
            double relativeX = (double) event.getX(j) / winWidth;
            double relativeY = (double) event.getY(j) / winHeight;
            int pointerId = event.getPointerId(j);
            if (!(relativeX >= 0 && relativeX <= 1 && relativeY >= 0 && relativeY <= 1)) {
                isValid = false;
            }
            //tv is a specific device, whether the finger position is exceeded does not need to be judged
            if (deviceType == 1002) {
                Logger.w(TAG, "constructDescribeOfMotionEventBody in, deviceType is TYPE_THIRD_PART_TV.");
                // Because isValid is forced true for each pointer, out-of-range positions on this
                // device type are scaled and written as they are.
                isValid = true;
            }
            if (!isValid) {
                Logger.d(TAG," constructMotionEventUibcBody wrong dim parameter Nego: " + videoWidth +
                        "," + videoHeight + " video: " + winWidth + "," + winHeight);
                return false;
            }

            // Example: window 960×360 and touch (480, 180) give relative (0.5, 0.5), and on a
            // 1920×720 video (960, 360), written as 0x03 0xC0 and 0x01 0x68.
            double finalWidth = relativeX * videoWidth;
            double finalHeight = relativeY * videoHeight;
            outBuffer[outBase + j * 5 + 4] =
                    (byte) pointerId;
            outBuffer[outBase + j * 5 + 5] =
                    (byte) ((int) finalWidth >> 8);
            outBuffer[outBase + j * 5 + 6] =
                    (byte) ((int) finalWidth & 0xff);
            outBuffer[outBase + j * 5 + 7] =
                    (byte) ((int) finalHeight >> 8);
            outBuffer[outBase + j * 5 + 8] =
                    (byte) ((int) finalHeight & 0xff);
        }
        return true;
    }

    /**
     * Writes the count, masked action, tool type of pointer 0, button state, full action and event
     * time, then each pointer's current sample followed by its history. It returns the absolute
     * index after the last byte, or -1 when a sample is out of range.
     */
    public final int writeTouchEventHeader(MotionEvent event, int index) {
        byte touchCount = (byte) event.getPointerCount();
        outBuffer[index++] = touchCount;
        outBuffer[index++] = (byte) event.getActionMasked();
        outBuffer[index++] = (byte) event.getToolType(0);
        index += ByteUtils.writeBytes(event.getButtonState(), 4, outBuffer, index);
        index += ByteUtils.writeBytes(event.getAction(), 4, outBuffer, index);
        index += ByteUtils.writeBytes(event.getEventTime(), 8, outBuffer, index);
        for (int i = 0; i < touchCount; i++) {
            index = writePointerData(event, index, i, false);
            if (index <= 0) {
                return -1;
            }
            index = writePointerData(event, index, i, true);
            if (index <= 0) {
                return -1;
            }
        }
        return index;
    }

    /**
     * Fixed 12-byte body: a category byte, a zero, length 9 (the 12 bytes minus the three-byte
     * prefix), a zero, then key code and flags as 16-bit values and meta state as a 32-bit
     * big-endian value. It returns 0 for a null event or less than 12 bytes of room.
     */
    public final int writeKeyEventBody(KeyEventData keyEvent, int start, int maxLen) {
        if (keyEvent == null || maxLen < 12) {
            Logger.d(TAG, "constructKeyEventUibcBody parameters wrong");
            return 0;
        }

        // Action 2 is sent as a key down. Any other action leaves the category byte at the 0 from
        // the caller's Arrays.fill.
        switch (keyEvent.action) {
            // down
            case 0:
                outBuffer[start] = (byte) 0x03; // value 3 is the key down
                break;

            // up
            case 1:
                outBuffer[start] = (byte) 0x04; // value 4 is the key up
                break;

            // multiple
            case 2:
                outBuffer[start] = (byte) 0x03; // value 3 is the key down
                break;
        }

        outBuffer[start + 1] = (byte) 0;

        outBuffer[start + 2] = (byte) 9;
        outBuffer[start + 3] = (byte) 0;

        // Only the low 16 bits of the key code and flags are kept.
        outBuffer[start + 4] = (byte) (keyEvent.keyCode >> 8);
        outBuffer[start + 5] = (byte) (keyEvent.keyCode & 0xff);

        outBuffer[start + 6] = (byte) (keyEvent.flags >> 8);
        outBuffer[start + 7] = (byte) (keyEvent.flags & 0xff);

        outBuffer[start + 8] = (byte) (keyEvent.metaState >> 24);
        outBuffer[start + 9] = (byte) (keyEvent.metaState >> 16);
        outBuffer[start + 10] = (byte) (keyEvent.metaState >> 8);
        outBuffer[start + 11] = (byte) (keyEvent.metaState & 0xff);

        return 12;
    }

    /**
     * Returns the body length, or 0 when the event cannot be encoded, and the caller then sends
     * nothing. With isStylusEvent set and a stylus or eraser on pointer 0, the longer stylus
     * format is used; every other event uses the compact finger format.
     */
    public final int constructMotionEventBody(MotionEvent event, boolean isStylusEvent, int offset, int length) {
        if (event == null) {
            return 0;
        }
        if (isStylusEvent && (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ||
                event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER)) {
            return writeStylusEventBody(event, offset, length);
        }
        // iterate ptr pos -- UIBC needs to know all fingers so it can
        // correctly detect pinch and zoom and other gestures
        int pointerCount = event.getPointerCount();
        // Example: two fingers give bodyLength 11 and ret 14; one finger gives 6 and 9.
        int bodyLength = 1 + 5 * pointerCount;
        int ret = bodyLength + 3;
        if (length < ret) {
            Logger.v(TAG, "constructMotionEventUibcBody insufficient size: " + length + ": " + ret);
            return 0;
        }

        // Put action in first byte
        switch (event.getAction()) {
        // getAction is compared unmasked, so only DOWN, UP and MOVE of the whole gesture match.
        // Pointer down or up of extra fingers, and CANCEL, reach the default and are not sent.
        case MotionEvent.ACTION_DOWN:
            outBuffer[offset] = 0x00;
            break;
        case MotionEvent.ACTION_UP:
            outBuffer[offset] = 0x01;
            break;
        case MotionEvent.ACTION_MOVE:
            outBuffer[offset] = 0x02;
            break;
        default:
            Logger.v(TAG, "constructMotionEventUibcBody unknow action: " + event.getAction());
            return 0;
        }

        // The length field counts the bytes after the three-byte prefix plus the pad byte the
        // caller adds to an odd total. With one finger, ret 9 is odd, so the field is 7 and the
        // sent body is 10.
        bodyLength += ret % 2;
        outBuffer[offset + 1] = (byte) (bodyLength >> 8);
        outBuffer[offset + 2] = (byte) (bodyLength & 0xff);
        if (!writeMotionEventBody(event, offset)) {
            Logger.v(TAG, "constructMotionEventUibcBody, pointX or pointY not valid.");
            return 0;
        }
        return ret;
    }

    /**
     * Writes the stylus format at outBase: a category byte 14 and a 2-byte length, then the data
     * from writeTouchEventHeader starting at outBase + 3. It returns the body length or 0.
     */
    public final int writeStylusEventBody(MotionEvent event, int outBase, int maxLen) {
        int hs = outBase + 3;
        // The size is known before writing: 19 header bytes, then 19 bytes plus 14 per history
        // entry for each pointer.
        int historySize = Math.min(event.getHistorySize(), 10);
        int expectedLen = hs + 19 + event.getPointerCount() * (19 + 14 * historySize) - 10;
        if (maxLen < expectedLen) {
            Logger.e(TAG, "constructPenEventUibcBody insufficient size: " + maxLen +
                    ", stylusEventLength: " + expectedLen);
            return 0;
        }
        // head bytes
        int eventLen = writeTouchEventHeader(event, hs);
        if (eventLen <= 0) {
            Logger.e(TAG, "constructDescribeOfStylusEventBody failed");
            return 0;
        }

        // remove the packet header size from the end index
        eventLen -= 10;

        int index = outBase;
        // Checked again against the length actually written, which may differ from the estimate
        // above.
        if (maxLen < eventLen) {
            Logger.e(TAG, "constructPenEventUibcBody insufficient size: " + maxLen +
                    ", stylusEventLength: " + eventLen);
            return 0;
        }

        outBuffer[index++] = 14; // header on stylus event
        // The length field leaves out the three-byte prefix and includes the pad byte the caller
        // adds when odd, e.g. eventLen 50 gives 47 and eventLen 51 gives 49.
        index += ByteUtils.writeBytes(eventLen % 2 + eventLen - 3, 2,
                                      outBuffer, index);
        Logger.d(TAG, "constructStylusEventUibcBody done, index: " + index);
        return eventLen;
    }

    /**
     * Fills bytes 0 to 9 for a body of pl bytes and returns the total packet length, pl + 10, plus
     * 2 with a service number. Bytes 0 and 1 are only ORed, so the callers' Arrays.fill must have
     * zeroed them. Example: a 12-byte key body gives 22, written as 0x00 0x16 in bytes 2 and 3.
     */
    public final int writeHeader(int pl, int type, int serviceNo) {
        // version number and "Encrypted" bit stay 0, as two levels of
        // encryption would be redundant, just encrypt at the packet level
        byte first = outBuffer[0] |= 0;
        int serviceLen;
        if (serviceNo != 65535) {
            outBuffer[0] = (byte) (first | 0x10);
            outBuffer[4] = (byte) (serviceNo >> 8);
            outBuffer[5] = (byte) (serviceNo & 0xff);
            serviceLen = 2;
        } else {
            serviceLen = 0;
        }

        // Maps the event type to the value in byte 1: types 1, 2, 3 and 9 give 0, 6 gives 1, 7
        // gives 2 and 8 gives 3, and any other type leaves the byte as it was.
        if (type == 1 || type == 2 || type == 3 || type == 9) {
            outBuffer[1] |= 0;
        } else if (type == 6) {
            outBuffer[1] |= 1;
        } else if (type == 8) {
            outBuffer[1] |= 3;
        } else if (type == 7) {
            outBuffer[1] |= 2;
        }
        // Payload length
        pl = serviceLen + (pl + 10);
        outBuffer[2] = (byte) (pl >> 8);
        outBuffer[3] = (byte) (pl & 0xff);

        // Pad the rest of the header bytes with 0xff
        byte padValue = -1;
        for (int i = 4; i < 10; i++) {
            outBuffer[i] = padValue;
        }
        return pl;
    }

    /**
     * Seven-byte body: a category from the event's getKeyCode value (0 to 3 become 2 to 5), then
     * length 5, then x and y scaled to the video size as 16-bit values. The 5 counts the four
     * position bytes plus the pad byte the caller adds to make 7 even.
     */
    public final int writeVirtualKeyBody(RemoteCtrlVirtualKeyEvent event, int start, int maxLen) {
        if (event == null || maxLen < 7) {
            Logger.d(TAG, "constructVritualKeyEventUibcBody parameters wrong");
            return 0;
        }
        switch (event.getKeyCode()) {
        // down
        case KeyEvent.ACTION_DOWN:
            outBuffer[start] = (byte) 0x02;
            break;

        // up
        case KeyEvent.ACTION_UP:
            outBuffer[start] = (byte) 0x03;
            break;

        case 2:
            outBuffer[start] = (byte) 0x04;
            break;

        case 3:
            outBuffer[start] = (byte) 0x05;
            break;

        default:
            Logger.d(TAG, "constructVritualKeyEventUibcBody getAction error:" +
                    event.getKeyCode());
            return 0;
        }

        outBuffer[start + 1] = (byte) 0;

        outBuffer[start + 2] = (byte) 5;

        // A point outside the window returns 0, so nothing is sent.
        double relativeX = event.getX() / winWidth;
        double relativeY = event.getY() / winHeight;
        if (!((relativeX >= 0) && (relativeX <= 1) && (relativeY >= 0) && (relativeY <= 1))) {
            Logger.e(TAG, " constructMotionEventUibcBody wrong dim parameter Nego: " +
                    videoWidth + "," + videoHeight + " video: " + winWidth +
                    "," + winHeight);
            return 0;
        }
        double finalWidth = relativeX * videoWidth;
        double finalHeight = relativeY * videoHeight;
        outBuffer[start + 3] = (byte) ((int) finalWidth >> 8);
        outBuffer[start + 4] = (byte) ((int) finalWidth & 0xff);
        outBuffer[start + 5] = (byte) ((int) finalHeight >> 8);
        outBuffer[start + 6] = (byte) ((int) finalHeight & 0xff);
        return 7;

    }

    /**
     * Body: a zero category byte, a 2-byte length, a 2-byte text length, then the raw text bytes;
     * it returns the text length + 5. Text over 472 bytes is refused; at that limit the body is
     * 477 bytes, padded to 478, and 488 with the header, inside the 490-byte outBuffer.
     */
    public final int writeInputContentBody(RemoteCtrlInputMethodEvent inputMethodEvent, int start, int maxLen) {
        if (inputMethodEvent == null) {
            Logger.e(TAG, "constructVritualInputContentUibcBody event null");
            return 0;
        }

        int inputContentLen = inputMethodEvent.getText().length;
        if (inputContentLen > 472) {
            Logger.e(TAG, "constructVritualInputContentUibcBody inputContentLen error");
            return 0;
        }

        int dataLen = inputContentLen + 2; // ContentLen+ ConentBuff
        int ret = dataLen + 3;

        // Room must strictly exceed the body size; the 480 passed by sendInputMethodEvent is
        // always enough once the 472 cap holds.
        if (maxLen > ret) {
            outBuffer[start + 0] = (byte) 0;
            // Example: 4 text bytes give dataLen 6 and ret 9, so the field is 7 to cover the pad
            // byte.
            int bodyLen = dataLen + ret % 2;
            outBuffer[start + 1] = (byte) (bodyLen >> 8);
            outBuffer[start + 2] = (byte) bodyLen;
            outBuffer[start + 3] = (byte) (inputContentLen >> 8);
            outBuffer[start + 4] = (byte) (inputContentLen);
            System.arraycopy(inputMethodEvent.getText(), 0, outBuffer, start + 5,
                    inputContentLen);
        } else {
            Logger.e(TAG, "constructVritualInputContentUibcBody total length error");
            return 0;
        }
        return ret;
    }

    /**
     * Twelve-byte body: category 1, length 9, the event's flag byte, then x, y, scaleX and scaleY
     * truncated to ints as 16-bit values. These values skip the window-to-video scaling that the
     * pointer bodies use.
     */
    public final int writeInputFocusBody(RemoteCtrlInputMethodEvent inputMethodEvent,
                                           int start, int maxLen) {
        if (inputMethodEvent == null) {
            Logger.e(TAG, "constructVritualInputFocusUibcBody event null");
            return 0;
        }
        if (maxLen > 12) {
            outBuffer[start + 0] = (byte) 1;
            outBuffer[start + 1] = (byte) 0;
            outBuffer[start + 2] = (byte) 9;
            outBuffer[start + 3] = inputMethodEvent.getFlag();
            outBuffer[start + 4] = (byte) ((int) (inputMethodEvent.getX()) >> 8);
            outBuffer[start + 5] = (byte) ((int) (inputMethodEvent.getX()) & 0xff);
            outBuffer[start + 6] = (byte) ((int) (inputMethodEvent.getY()) >> 8);
            outBuffer[start + 7] = (byte) ((int) (inputMethodEvent.getY()) & 0xff);
            outBuffer[start + 8] = (byte) ((int) (inputMethodEvent.getScaleX()) >> 8);
            outBuffer[start + 9] = (byte) ((int) (inputMethodEvent.getScaleX()) & 0xff);
            outBuffer[start + 10] = (byte) ((int) (inputMethodEvent.getScaleY()) >> 8);
            outBuffer[start + 11] = (byte) ((int) (inputMethodEvent.getScaleY()) & 0xff);
            return 12;
        } else {
            Logger.e(TAG, "constructVritualInputFocusUibcBody total length error");
            return 0;
        }
    }

    /**
     * Ten-byte body: category 12 for action 1 or 7 for action 2, length 7, direction, a 16-bit
     * delta, then the position scaled to the video size. It returns 0 for any other action or a
     * point outside the window.
     */
    public final int writeWheelBody(RemoteCtrlWheelEvent event, int start, int maxLen) {
        if (event == null || maxLen < 10) {
            Logger.d(TAG, "constructWheelEventUibcBody parameters wrong");
            return 0;
        }

        switch (event.getAction()) {
        case 1:
            outBuffer[start] = (byte) 12;
            break;
        case 2:
            outBuffer[start] = (byte) 7;
            break;

        default:
            Logger.d(TAG, "constructWheelEventUibcBody getWheelType error:" +
                    event.getAction());
            return 0;
        }

        outBuffer[start + 1] = (byte) 0;

        outBuffer[start + 2] = (byte) 7;
        // Only the lowest bit of direction survives the shift into a byte, e.g. 1 gives 0x80 and 0
        // gives 0x00.
        outBuffer[start + 3] = (byte) (event.getDirection() << 7);
        outBuffer[start + 4] = (byte) (event.getDelta() >> 8);
        outBuffer[start + 5] = (byte) (event.getDelta() & 0xff);

        double relativeX = event.getX() / winWidth;
        double relativeY = event.getY() / winHeight;
        if (!((relativeX >= 0) && (relativeX <= 1) && (relativeY >= 0) && (relativeY <= 1))) {
            Logger.e(TAG, " constructWheelEventUibcBody wrong dim parameter Nego: " +
                    videoWidth + "," + videoHeight + " video: " + winWidth +
                    "," + winHeight);
            return 0;
        }
        double finalWidth = relativeX * videoWidth;
        double finalHeight = relativeY * videoHeight;
        outBuffer[start + 6] = (byte) ((int) finalWidth >> 8);
        outBuffer[start + 7] = (byte) ((int) finalWidth & 0xff);
        outBuffer[start + 8] = (byte) ((int) finalHeight >> 8);
        outBuffer[start + 9] = (byte) ((int) finalHeight & 0xff);
        return 10;
    }

    /**
     * Encodes action 0 as text content and action 1 as an input focus box, frames the body with
     * header type 7, and sends it. Returns false when nothing could be encoded or encryption
     * failed, and true otherwise.
     */
    public boolean sendInputMethodEvent(RemoteCtrlInputMethodEvent inputMethodEvent, DataOutputStream output) throws IOException {
        // Zeroing first matters: writeHeader only ORs into bytes 0 and 1, and pad bytes and unset
        // category bytes rely on being 0.
        Arrays.fill(outBuffer, (byte) 0x00);
        int start = 10;
        int maxLen = 480;
        int ret;
        if (inputMethodEvent.getAction() == 0) {
            ret = writeInputContentBody(inputMethodEvent, start, maxLen);
        } else if (inputMethodEvent.getAction() == 1) {
            ret = writeInputFocusBody(inputMethodEvent, start, maxLen);
        } else {
            Logger.e(TAG, "convertInputMethodEvent2UibcFormart input method type error.");
            return false;
        }

        if (ret <= 0) {
            return false;
        }
        ret = padToEvenLength(ret, maxLen, start, 0);
        int finalSize = 0;
        if (ret > 0) {
            finalSize = writeHeader(ret, 7, 65535);
        }

        // Encrypted packets go to the stream with their new length. In MagicLink mode the whole
        // 490-byte outBuffer is handed over unencrypted rather than finalSize bytes, and otherwise
        // finalSize plain bytes are written.
        if (finalSize > 0) {
            // encrypt
            if (encrypt && !TorriNiaSession.isMagicLink) {
                byte[] finalBuffer = encryptPacket(outBuffer, finalSize, getKey());
                if (finalBuffer == null) {
                    return false;
                }
                output.write(finalBuffer, 0, finalBuffer.length);
                Logger.i(TAG, "is encrypt, convertInputMethodEvent2UibcFormart write done, " +
                        "timeStap:");
            } else {

                if (TorriNiaSession.isMagicLink) {
                    Logger.i(TAG, "magic");
                    shareManager.sendDataSingle(MagicLinkManager.remoteSessionName, outBuffer);
                } else {
                    Logger.i(TAG, "original");
                    output.write(outBuffer, 0, finalSize);
                }

                Logger.i(TAG, "not encrypt, convertInputMethodEvent2UibcFormart write done, " +
                        "timeStap: " + inputMethodEvent.getEventTime() + " cost: " +
                        (SystemClock.uptimeMillis() - inputMethodEvent.getEventTime()));
            }
        }
        return true;
    }

    /**
     * Sends one key event as a 12-byte body under header type 2: a 22-byte packet, or 38 bytes
     * after encryption. With pro 4, only supported or media keys going down or up pass
     * fillKeyData; any other pro copies code, action and meta state unchanged. Returns null in
     * every case.
     */
    public String sendKeyEvent(int pro, KeyEvent event, DataOutputStream outputStream) throws IOException {
        Arrays.fill(outBuffer, (byte) 0x00);
        // Establish the index inside the output buffer we are building
        int start = 10;

        if ((logFlags & 1) != 0) {
            Logger.d(TAG, "convertKeyEvent2UibcFormat event.getMetaState(): " +
                    event.getMetaState());
        }

        // describe event detail
        KeyEventData keyEventTemp = new KeyEventData();
        if (pro == 4) {
            boolean state = fillKeyData(event, keyEventTemp);
            if (!state) {
                return null;
            }
        } else {

            keyEventTemp.keyCode = event.getKeyCode();
            keyEventTemp.flags = 0;
            keyEventTemp.action = event.getAction();

            keyEventTemp.metaState = event.getMetaState();
        }
        int ret = writeKeyEventBody(keyEventTemp, 10,
                217);
        // A 12-byte key body is already even, so ret stays 12; a 0 from writeKeyEventBody also
        // stays 0 and suppresses the send.
        ret = padToEvenLength(ret, 217, start, 0);

        int finalSize = 0;
        if (ret > 0) {
            finalSize = writeHeader(ret, 2, 65535);
        }

        if (finalSize > 0) {
            // encrypt
            if (encrypt && !TorriNiaSession.isMagicLink) {
                byte[] finalBuffer = encryptPacket(outBuffer, finalSize, getKey());
                if (finalBuffer == null) {
                    return null;
                }
                outputStream.write(finalBuffer, 0, finalBuffer.length);
                Logger.i(TAG, "is encrypt, KeyEvent2Uibc write done, " +
                        "timeStap: " + event.getEventTime());
            } else {
                if (TorriNiaSession.isMagicLink) {
                    Logger.i(TAG, "magic");
                    // Unlike sendMotionEvent, the live outBuffer is handed over here rather than a
                    // copy.
                    shareManager.sendDataSingle(MagicLinkManager.remoteSessionName, outBuffer);
                } else {
                    Logger.i(TAG, "original");
                    outputStream.write(outBuffer, 0, finalSize);
                }

                Logger.i(TAG, "not encrypt, KeyEvent2Uibc write done, " +
                        "timeStap: " + event.getEventTime());
            }
        }

        return null;
    }

    /**
     * Builds a finger or stylus body, pads it to an even length inline as padToEvenLength does,
     * frames it with header type 1, and sends it. A body of 0 means nothing is sent, and the
     * method returns null in every case.
     */
    public String sendMotionEvent(MotionEvent event, boolean isStylusEvent,
                                     DataOutputStream outputStream) throws IOException {
        Arrays.fill(outBuffer, (byte) 0x00);
        int start = 10;
        int maxLen = 217;

        int ret = constructMotionEventBody(event, isStylusEvent, start, maxLen);

        // fill one byte when odd: 00 filling suit for tcp payload length
        if (ret % 2 != 0) {
            if (ret < maxLen) {
                outBuffer[ret + start + 0] = 0;
                ret++;
            } else {
                Logger.d(TAG, "convertMotionEvent2UibcFormat insufficient size: " + ret);
                ret = 0;
            }
        }

        int finalSize = 0;
        if (ret > 0) {
            finalSize = writeHeader(ret, 1, 65535);
        }

        if (finalSize > 0) {
            // encrypt
            if (encrypt && !TorriNiaSession.isMagicLink) {
                byte[] finalBuffer = encryptPacket(outBuffer, finalSize, getKey());
                if (finalBuffer == null) {
                    return null;
                }
                outputStream.write(finalBuffer, 0, finalBuffer.length);
                Logger.i(TAG, "is encrypt, MotionEvent2Uibc write done, " +
                        "timeStap: " + event.getEventTime());
            } else {

                if (TorriNiaSession.isMagicLink) {
                    Logger.i(TAG, "magic");
                    // MagicLink gets a copy of the full 490-byte buffer, which leaves the
                    // handed-over array independent of later sends that reuse outBuffer.
                    byte[] data = new byte[outBuffer.length];
                    System.arraycopy(outBuffer, 0, data, 0, outBuffer.length);
                    shareManager.sendDataSingle(MagicLinkManager.remoteSessionName, data);
                } else {
                    Logger.i(TAG, "original");
                    outputStream.write(outBuffer, 0, finalSize);
                }

                Logger.i(TAG, "not encrypt, MotionEvent2Uibc write done, " +
                        "timeStap: " + event.getEventTime() + " cost: " +
                        (SystemClock.uptimeMillis() - event.getEventTime()));
            }
        }

        return null;
    }

    /**
     * Keeps only keys accepted by isSupportedKey or isMediaKey and only down or up actions, stored
     * as 0 and 1, which writeKeyEventBody turns into categories 3 and 4. Anything else returns
     * false, and sendKeyEvent then sends nothing.
     */
    public final boolean fillKeyData(KeyEvent event, KeyEventData keyEventTemp) {

        if (event == null) {

            Logger.e(TAG, "event is null!");
            return false;
        }

        int keyCode = event.getKeyCode();
        if (isSupportedKey(keyCode) || isMediaKey(keyCode)) {
            keyEventTemp.keyCode = keyCode;
            keyEventTemp.flags = 0;

            // we have to manually remap keys -- only support down and up
            switch (event.getAction()) {
            // down
            case KeyEvent.ACTION_DOWN:
                keyEventTemp.action = 0;
                break;

            // up
            case KeyEvent.ACTION_UP:
                keyEventTemp.action = 1;
                break;

            default:
                Logger.d(TAG, "Unknown Key Action");
                return false;
            }
        } else {
            Logger.d(TAG, "UnSupport KeyCode");
            return false;
        }

        return true;
    }

    /**
     * Call, end-call, volume and media transport keys, forwarded alongside the keys of
     * isSupportedKey.
     */
    public final boolean isMediaKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_CALL ||
            keyCode == KeyEvent.KEYCODE_ENDCALL ||
            keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
            keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
            keyCode == KeyEvent.KEYCODE_MEDIA_REWIND ||
            keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD;
    }

    /**
     * Sends a virtual key as a 7-byte body padded to 8 under header type 8, giving an 18-byte
     * packet. Returns false if the body cannot be built or encryption fails.
     */
    public boolean sendVirtualKeyEvent(RemoteCtrlVirtualKeyEvent event, DataOutputStream output) throws IOException {
        Arrays.fill(outBuffer, (byte) 0x00);
        // describe event detail
        int start = 10;
        int maxLen = 217;
        int ret = writeVirtualKeyBody(event, start, maxLen);
        if (ret <= 0) {
            return false;
        }
        ret = padToEvenLength(ret, maxLen, start, 0);

        int finalSize = 0;
        if (ret > 0) {
            finalSize = writeHeader(ret, 8, 65535);
        }

        if (finalSize > 0) {
            // encrypt
            if (encrypt && !TorriNiaSession.isMagicLink) {
                byte[] finalBuffer = encryptPacket(outBuffer, finalSize, getKey());
                if (finalBuffer == null) {
                    return false;
                }
                output.write(finalBuffer, 0, finalBuffer.length);
                Logger.i(TAG, "is encrypt, convertMotionEvent2UibcFormat write done.");

            } else {
                if (TorriNiaSession.isMagicLink) {
                    Logger.i(TAG, "magic");
                    shareManager.sendDataSingle(MagicLinkManager.remoteSessionName, outBuffer);
                } else {
                    Logger.i(TAG, "original");
                    output.write(outBuffer, 0, finalSize);
                }

                Logger.i(TAG, "not encrypt, convertMotionEvent2UibcFormat write done." +
                        "timeStap: " + event.getEventTime() + " cost: " +
                        (SystemClock.uptimeMillis() - event.getEventTime()));
            }
        }

        return true;
    }

    /**
     * Sends a wheel event as a 10-byte body under header type 9, giving a 20-byte packet, or 36
     * bytes when encrypted.
     */
    public boolean sendWheelEvent(RemoteCtrlWheelEvent event, DataOutputStream output) throws IOException {
        Arrays.fill(outBuffer, (byte) 0x00);
        // describe event detail
        int start = 10;
        int maxLen = 217;
        int ret = writeWheelBody(event, start, maxLen);
        if (ret <= 0) {
            return false;
        }
        ret = padToEvenLength(ret, maxLen, start, 0);

        int finalSize = 0;
        if (ret > 0) {
            finalSize = writeHeader(ret, 9, 65535);
        }

        if (finalSize > 0) {
            // encrypt
            if (encrypt && !TorriNiaSession.isMagicLink) {
                byte[] finalBuffer = encryptPacket(outBuffer, finalSize, getKey());
                if (finalBuffer == null) {
                    return false;
                }
                output.write(finalBuffer, 0, finalBuffer.length);
                Logger.i(TAG, "is encrypt, convertMotionEvent2UibcFormat write done.");

            } else {
                if (TorriNiaSession.isMagicLink) {
                    Logger.i(TAG, "magic");
                    shareManager.sendDataSingle(MagicLinkManager.remoteSessionName, outBuffer);
                } else {
                    Logger.i(TAG, "original");
                    output.write(outBuffer, 0, finalSize);
                }

                Logger.i(TAG, "not encrypt, convertMotionEvent2UibcFormat write done.timeStap: " +
                        event.getEventTime() + " cost: " +
                        (SystemClock.uptimeMillis() - event.getEventTime()));
            }

        }

        return true;
    }

    /**
     * Convenience method
     * @param buffer byte[] of encrypted data; not null
     * @param key byte[] of key
     * @return byte[] unencrypted
     */
    public final byte[] decryptBody(int type, byte[] buffer, byte[] key) {
        long startTime = System.currentTimeMillis();
        byte[] res = CipherSuite.decrypt(type, buffer, key);

        // Decryption must shrink the data by exactly the 16 bytes encryptBody adds; any other
        // length, or a null from CipherSuite, gives null.
        if (res == null || res.length != buffer.length - 16) {
            Logger.e(TAG, "decrypt fail");
            return null;
        }
        long timecost = System.currentTimeMillis() - startTime;
        Logger.d(TAG, "decrypt, timecost:" + timecost + ",before len:" + buffer.length + ",after len:" + res.length);
        return res;
    }

    /**
    * Decrypt a received packet body and rebuild its header
    * @param buffer packet to decrypt; not null
    * @param key decrypt key
    * @return the decrypted packet with its payload length updated, or null on failure
    */
    public final byte[] decryptPacket (byte[] buffer, byte[] key) {
        // Accepts packets of 11 to 506 bytes.
        if (buffer.length <= 10 || buffer.length > 506) {
            Logger.e(TAG, "decryptPacket, bodyLen invalid, len: " + buffer.length);
            return null;
        }

        // The first four header bytes travel in the clear; everything after them, including header
        // bytes 4 to 9, is ciphertext.
        byte[] body = new byte[buffer.length - 4];
        System.arraycopy(buffer, 4, body, 0, buffer.length - 4);
        byte[] decryptBuffers = decryptBody(keyIndex, body, key);
        if (decryptBuffers == null) {
            Logger.e(TAG, "decryptPacket, decrypt fail");
            return null;
        }
        Logger.d(TAG, "decryptBuffers length=" + decryptBuffers.length);
        // Example: a 38-byte packet has a 34-byte encrypted body that decrypts to 18, giving a
        // 22-byte packet whose length bytes are rewritten to 0x00 0x16.
        byte[] finalPack = new byte[buffer.length - 16];
        System.arraycopy(buffer, 0, finalPack, 0, 4);
        System.arraycopy(decryptBuffers, 0, finalPack,
                4, buffer.length - 4 - 16);

        // Add the total payload length
        finalPack[2] = (byte) ((buffer.length - 16) >> 8);
        finalPack[3] = (byte) ((buffer.length - 16) & 0xff);

        return finalPack;
    }

    /**
     * Convenience method
     * @param buffer byte[] of data to be encrypted; not null
     * @param key byte[] of key
     * @return byte[] encrypted
     */
    public final byte[] encryptBody(int type, byte[] buffer, byte[] key) {
        long startTime = System.currentTimeMillis();
        byte[] res = CipherSuite.encrypt(type, buffer, key);

        // The ciphertext must be exactly 16 bytes longer than the input, which is what decryptBody
        // removes; any other length gives null.
        if (res == null || res.length != buffer.length + 16) {
            Logger.e(TAG, "encrypt fail");
            return null;
        }
        long timecost = System.currentTimeMillis() - startTime;
        Logger.d(TAG, "encrypt, timecost:" + timecost + ",before len:" + buffer.length + ",after len:" + res.length);
        return res;
    }

    /**
     * Encrypt Uibc data and add encrypt header
     * @param dataBuffer data to encrypt; not null
     * @param length data length
     * @param key encrypt key; not null
     * @return the byte array packet, which after encrypcting, add encrypt header to ready to send
     */
    public final byte[] encryptPacket(byte[] dataBuffer, int length, byte[] key) {
        String errorMsg = null;
        // The do-while(false) lets each failed check break out to one shared error log and null
        // return.
        do {
            if (dataBuffer == null || key == null) {
                errorMsg = "encryptPacket, param invalid, buffer of key null";
                break;
            }

            // Accepts 11 to 490 bytes, a header plus at least one body byte that fits in
            // outBuffer. The result is 16 bytes longer, up to 506, the most readPacket takes in
            // one read.
            if (length <= 10 || length > 490) {
                errorMsg = "encryptPacket, param invalid, len " + length;
                break;
            }

            int encryptSize = length + 16;
            byte[] encryptBuffer = new byte[encryptSize];
            System.arraycopy(dataBuffer, 0, encryptBuffer, 0, length);

            // want body only, except header
            byte[] body = new byte[length - 4];
            // Bytes 0 to 3 stay plain, so readPacket can frame packets by their length before
            // decrypting; only bytes 4 onward are encrypted.
            System.arraycopy(encryptBuffer, 4, body, 0, body.length);
            byte[] encryptBody = encryptBody(keyIndex, body, key);
            if (encryptBody == null) {
                errorMsg = "encryptPacket, encrypt fail";
                break;
            }
            // The length field is rewritten to the encrypted size, e.g. 22 becomes 38, so the
            // receiver's framing matches the bytes actually sent.
            encryptBuffer[2] = (byte)(encryptSize >> 8);
            encryptBuffer[3] = (byte)(encryptSize);
            System.arraycopy(encryptBody, 0, encryptBuffer,
                    4, encryptSize - 4);

            return encryptBuffer;
        } while (false);

        Logger.e(TAG, errorMsg);
        return null;
    }

    /**
     * Returns the live key array, not a copy.
     */
    public byte[] getKey() {
        return key;
    }

    /**
     * Key data filled by fillKeyData or directly in sendKeyEvent and read by writeKeyEventBody;
     * action is 0 for down, 1 for up and 2 for multiple.
     */
    public class KeyEventData {
        public int action;
        public int keyCode;
        public int flags;
        public int metaState;
    }
}
