/*
 * Callback contract received over Binder, with Stub as the receiving side that turns each
 * transaction code into one call on the implementing subclass. For each of the 34 codes, Stub
 * checks the interface token, reads arguments from the Parcel in parameter order and invokes the
 * abstract method. Most codes then write a no-exception status followed by the int or String
 * result. Parcelable channel arguments travel behind an int flag, where zero stands for null.
 * Because a Parcel carries no field names, the sending side must write values in exactly the order
 * Stub reads them.
 */
package app.channel;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.hihonor.hwddmp.servicebus.DirectChannel;
import com.hihonor.hwddmp.servicebus.FileChannel;
import com.hihonor.hwddmp.servicebus.MLCharacteristic;
import com.hihonor.hwddmp.servicebus.NstackxStubChannel;
import com.hihonor.hwddmp.servicebus.SheerChannel;
import com.hihonor.hwddmp.servicebus.StubChannel;

import java.util.List;

/**
 * The declaration order matches the Stub transaction codes, with openDirectChannel as 1 and
 * onSessionClosed as 34. Changing a signature or the order means changing onTransact and every
 * caller-side proxy together.
 */
public interface IChannelListener extends IInterface {

    /**
     * Receives a null DirectChannel when the sender wrote a zero presence flag, so implementations
     * must handle a null channel. The same holds for the other channel-opening methods and for the
     * characteristic in onSheerDataReceivedExMLink.
     */
    int openDirectChannel(long id, DirectChannel directChannel);

    int checkStatus(long id);

    int openStubChannel(long id, StubChannel stubChannel);

    int checkReady(long id);

    int onMessageReceived(long id, byte[] data);

    void onDeviceOffline(String peerDeviceId);

    void onGroupOffline(String groupId);

    int openFileChannel(long id, FileChannel fileChannel);

    int release(long id);

    void onLinkShutdown(String peerDeviceId, int routeType);

    int onChannelEvent(String command, String param);

    int openSheerChannel(long id, SheerChannel sheerChannel);

    int startChannel(long id);

    int onSheerDataReceived(long id, byte[] data);

    int onNstackxChannelOpened(long id, NstackxStubChannel nstackxStubChannel);

    int onNstackxChannelMsgSendResult(long id, int transId, int errorCode);

    int onNstackxChannelMsgRecvResult(long id, int transId, byte[] data);

    int stopChannel(long id);

    int onSheerDataReceivedExMLink(
            long id, MLCharacteristic characteristic, byte[] data);

    String getReceiveRootPath();

    int onLegacyFilesReceived(long id, String[] fileNames);

    int onLegacyEvent(long id, int event, String uri);

    int onDataProgress(long id, long step, long total);

    int onAckReceived(long id, int ackId);

    String createFileUri(long id, String fileName);

    int onTransferProgress(long id, long step, long total);

    int onFileEvent(long id, int event, String uri, int local);

    int onSessionsUpdated(long id, int event, List<String> list);

    int onFileListEvent(long id, int event, List<String> fileList, int local);

    int onStreamChannelMsgRecvResult(long id, int transId);

    int onNstackxChannelQoeEvent(long id, String qoeEventData);

    void onStatusChanged(long id, int status);

    void onChannelStateChanged(long id, int state);

    void onSessionClosed(long id);

    /**
     * Abstract receiving end: a subclass supplies the 34 callback methods. asBinder returns the
     * object itself because the Stub is the Binder.
     */
    abstract class Stub extends Binder implements IChannelListener {
        /**
         * Interface token the sender must write first in every Parcel. Each case repeats this text
         * as a literal rather than using the constant, so changing the token means changing every
         * literal as well.
         */
        public static final String DESCRIPTOR = "com.hihonor.hwddmp.servicebus.IChannelListener";

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * attachInterface registers this object under DESCRIPTOR, so a queryLocalInterface lookup
         * for that descriptor in the same process returns this object and calls skip parceling.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns true for each of the 34 codes and for INTERFACE_TRANSACTION, and leaves any
         * other code to Binder's default handling. Exceptions thrown by a callback are not caught
         * here.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the system's descriptor query and carries no interface
            // token, so it is answered in the else branch without enforceInterface.
            if (code != INTERFACE_TRANSACTION) {
                switch (code) {
                    // enforceInterface throws a SecurityException when the token at the head of
                    // data differs, before any argument is read. The channel follows an int flag:
                    // nonzero means DirectChannel.CREATOR parses the following bytes, and zero
                    // yields null without reading more.
                    case 1:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        long directId = data.readLong();
                        DirectChannel directChannelImpl = data.readInt() != 0 ? DirectChannel.CREATOR.createFromParcel(data) : null;
                        int _result = openDirectChannel(directId, directChannelImpl);
                        // The no-exception status goes first because the caller's proxy reads the
                        // exception status before it reads the int result.
                        reply.writeNoException();
                        reply.writeInt(_result);
                        return true;
                    case 2:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        int _result2 = checkStatus(data.readLong());
                        reply.writeNoException();
                        reply.writeInt(_result2);
                        return true;
                    case 3:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        long stubId = data.readLong();
                        StubChannel stubChannelImpl = data.readInt() != 0 ? StubChannel.CREATOR.createFromParcel(data) : null;
                        int _result3 = openStubChannel(stubId, stubChannelImpl);
                        reply.writeNoException();
                        reply.writeInt(_result3);
                        return true;
                    case 4:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        int _result4 = checkReady(data.readLong());
                        reply.writeNoException();
                        reply.writeInt(_result4);
                        return true;
                    // createByteArray reads a length prefix and then the bytes. A negative length,
                    // as written for a null array, gives null, so onMessageReceived may get null
                    // data.
                    case 5:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        int _result5 = onMessageReceived(data.readLong(), data.createByteArray());
                        reply.writeNoException();
                        reply.writeInt(_result5);
                        return true;
                    // Codes 6, 7 and 10 write nothing to reply, not even a status, so the sending
                    // proxy must not read a status or result for them.
                    case 6:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        onDeviceOffline(data.readString());
                        return true;
                    case 7:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        onGroupOffline(data.readString());
                        return true;
                    case 8:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        long fileId = data.readLong();
                        FileChannel fileChannelImpl = data.readInt() != 0 ? FileChannel.CREATOR.createFromParcel(data) : null;
                        int _result6 = openFileChannel(fileId, fileChannelImpl);
                        reply.writeNoException();
                        reply.writeInt(_result6);
                        return true;
                    case 9:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        int _result7 = release(data.readLong());
                        reply.writeNoException();
                        reply.writeInt(_result7);
                        return true;
                    case 10:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Reads the String and then the int, because Java evaluates arguments left
                        // to right. A sender writing routeType first would break the parse.
                        onLinkShutdown(data.readString(), data.readInt());
                        return true;
                    case 11:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Reads command and then param. Either one is null if the sender wrote a
                        // null string.
                        int _result8 = onChannelEvent(data.readString(), data.readString());
                        reply.writeNoException();
                        reply.writeInt(_result8);
                        return true;
                    case 12:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        long sheerId = data.readLong();
                        SheerChannel sheerChannelImpl = data.readInt() != 0 ? SheerChannel.CREATOR.createFromParcel(data) : null;
                        int _result9 = openSheerChannel(sheerId, sheerChannelImpl);
                        reply.writeNoException();
                        reply.writeInt(_result9);
                        return true;
                    // Only the long id follows the token; codes 2, 4, 9, 13 and 18 share this
                    // layout and return an int.
                    case 13:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        int _result10 = startChannel(data.readLong());
                        reply.writeNoException();
                        reply.writeInt(_result10);
                        return true;
                    case 14:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        int _result11 = onSheerDataReceived(data.readLong(), data.createByteArray());
                        reply.writeNoException();
                        reply.writeInt(_result11);
                        return true;
                    case 15:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // The long id is read before the presence flag because arguments are
                        // evaluated left to right. The flag and the optional NstackxStubChannel
                        // body follow it.
                        int _result12 = onNstackxChannelOpened(
                                data.readLong(),
                                data.readInt() != 0 ? NstackxStubChannel.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        reply.writeInt(_result12);
                        return true;
                    case 16:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Reads id, transId and then errorCode. The two ints look alike on the
                        // wire, so the sender must write them in the same order.
                        int _result13 = onNstackxChannelMsgSendResult(data.readLong(), data.readInt(), data.readInt());
                        reply.writeNoException();
                        reply.writeInt(_result13);
                        return true;
                    case 17:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Reads id, transId and then a length-prefixed byte array that may be
                        // null.
                        int _result14 = onNstackxChannelMsgRecvResult(data.readLong(), data.readInt(), data.createByteArray());
                        reply.writeNoException();
                        reply.writeInt(_result14);
                        return true;
                    case 18:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        int _result15 = stopChannel(data.readLong());
                        reply.writeNoException();
                        reply.writeInt(_result15);
                        return true;
                    case 19:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // The layout is id, presence flag, optional MLCharacteristic body, then
                        // the byte array. When the flag is zero no characteristic bytes are read,
                        // so the array must follow the flag directly.
                        int _result16 = onSheerDataReceivedExMLink(
                                data.readLong(),
                                data.readInt() != 0 ? MLCharacteristic.CREATOR.createFromParcel(data) : null,
                                data.createByteArray());
                        reply.writeNoException();
                        reply.writeInt(_result16);
                        return true;
                    // Nothing is read after the token. writeString accepts null, so a null root
                    // path goes back as a null string.
                    case 20:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        String _result17 = getReceiveRootPath();
                        reply.writeNoException();
                        reply.writeString(_result17);
                        return true;
                    case 21:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // createStringArray returns null for an array written as null, so
                        // onLegacyFilesReceived must accept null fileNames.
                        int _result18 = onLegacyFilesReceived(data.readLong(), data.createStringArray());
                        reply.writeNoException();
                        reply.writeInt(_result18);
                        return true;
                    case 22:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // The order is id, event, uri, and the uri may be null.
                        int _result19 = onLegacyEvent(data.readLong(), data.readInt(), data.readString());
                        reply.writeNoException();
                        reply.writeInt(_result19);
                        return true;
                    case 23:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Reads three longs in the order id, step, total. Swapping step and
                        // total on either side would still parse without error.
                        int _result20 = onDataProgress(data.readLong(), data.readLong(), data.readLong());
                        reply.writeNoException();
                        reply.writeInt(_result20);
                        return true;
                    case 24:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Reads a long and then an int. A sender writing two longs would misalign
                        // ackId.
                        int _result21 = onAckReceived(data.readLong(), data.readInt());
                        reply.writeNoException();
                        reply.writeInt(_result21);
                        return true;
                    case 25:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // As with getReceiveRootPath, the reply carries a String that may be null
                        // rather than an int.
                        String _result22 = createFileUri(data.readLong(), data.readString());
                        reply.writeNoException();
                        reply.writeString(_result22);
                        return true;
                    case 26:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Uses the same id, step, total layout as onDataProgress.
                        int _result23 = onTransferProgress(data.readLong(), data.readLong(), data.readLong());
                        reply.writeNoException();
                        reply.writeInt(_result23);
                        return true;
                    case 27:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Reads four values, with the String between two ints; local arrives as an
                        // int, not a boolean.
                        int _result24 = onFileEvent(data.readLong(), data.readInt(), data.readString(), data.readInt());
                        reply.writeNoException();
                        reply.writeInt(_result24);
                        return true;
                    case 28:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // createStringArrayList gives null for a null list, so onSessionsUpdated and
                        // onFileListEvent must accept a null list.
                        int _result25 = onSessionsUpdated(data.readLong(), data.readInt(), data.createStringArrayList());
                        reply.writeNoException();
                        reply.writeInt(_result25);
                        return true;
                    case 29:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Handles the list as onSessionsUpdated does, with local read after it, so
                        // the sender must write the whole list before local.
                        int _result26 =
                                onFileListEvent(data.readLong(), data.readInt(), data.createStringArrayList(), data.readInt());
                        reply.writeNoException();
                        reply.writeInt(_result26);
                        return true;
                    case 30:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // Reads id and then transId; unlike code 17, no data array follows.
                        int _result27 = onStreamChannelMsgRecvResult(data.readLong(), data.readInt());
                        reply.writeNoException();
                        reply.writeInt(_result27);
                        return true;
                    case 31:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        // The event arrives as one String, possibly null, and Stub passes it on
                        // without parsing it.
                        int _result28 = onNstackxChannelQoeEvent(data.readLong(), data.readString());
                        reply.writeNoException();
                        reply.writeInt(_result28);
                        return true;
                    // Codes 32 to 34 return void but still write a no-exception status, so their
                    // proxies read a status, unlike codes 6, 7 and 10.
                    case 32:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        onStatusChanged(data.readLong(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case 33:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        onChannelStateChanged(data.readLong(), data.readInt());
                        reply.writeNoException();
                        return true;
                    case 34:
                        data.enforceInterface("com.hihonor.hwddmp.servicebus.IChannelListener");
                        onSessionClosed(data.readLong());
                        reply.writeNoException();
                        return true;
                }
            } else {
                // Answers the descriptor query with the same text as DESCRIPTOR, so a caller can
                // confirm which interface this binder implements.
                reply.writeString("com.hihonor.hwddmp.servicebus.IChannelListener");
                return true;
            }
            // Reached only for codes outside 1 to 34. Binder's default handles system codes and
            // returns false for any code it does not know.
            return super.onTransact(code, data, reply, flags);
        }

    }
}
