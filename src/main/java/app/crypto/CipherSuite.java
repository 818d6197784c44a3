/*
 * Maps a textual algorithm name to a numeric type and dispatches encryption and decryption by that
 * type, with AES-128-CTR through AesCtrCipher as the only supported type, id 1.
 */
package app.crypto;

public class CipherSuite {
    private static final String ALGORITHM_NAME = "aes128ctr";
    private static final int AES128CTR = 1;
    private static final int DEFAULT_TYPE = AES128CTR;

    public static String getName() {
        return ALGORITHM_NAME;
    }

    /**
     * The name match ignores case, so "AES128CTR" gives 1, while null or any other name gives 0,
     * which encrypt and decrypt do not support.
     */
    public static int getTypeId(String type) {
        int typeId = 0;
        if (type == null) {
            typeId = 0;
        } else if (type.compareToIgnoreCase(ALGORITHM_NAME) == 0) {
            typeId = 1;
        } else {
            typeId = 0;
        }

        return typeId;
    }

    public static int getDefaultType() {
        return DEFAULT_TYPE;
    }

    public static byte[] decrypt(int type, byte[] encryptData, byte[] secureKey) {
        byte[] rawData;
        if (AES128CTR == type) {
            rawData = AesCtrCipher.decrypt(encryptData, secureKey);
        } else {
            // Unsupported types decrypt to an empty array, while encrypt returns null for them.
            rawData = new byte[0];
        }

        return rawData;
    }

    public static byte[] encrypt(int type, byte[] rawData, byte[] secureKey) {
        byte[] encryptData;
        if (AES128CTR == type) {
            encryptData = AesCtrCipher.encrypt(rawData, secureKey);
        } else {
            encryptData = null;
        }

        return encryptData;
    }
}
