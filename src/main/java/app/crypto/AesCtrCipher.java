/*
 * Encrypts and decrypts byte arrays with AES in counter mode under a 16-byte key, framing each
 * ciphertext as a fresh random IV followed by the encrypted bytes. encrypt draws the IV from
 * randomBytes and prepends it, and decrypt splits that same framing back apart, so both methods
 * must agree on IvLength. When an argument check fails or one of the caught checked crypto
 * exceptions occurs, each method logs under TAG and returns null instead of throwing.
 */
package app.crypto;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCtrCipher {
    /**
     * CTR turns AES into a stream cipher, so no padding is needed and the ciphertext is exactly as
     * long as the plaintext.
     */
    private static final String ALGORITHM_NAME = "AES/CTR/NoPadding";
    private static final String KEY_METHOD = "AES";
    private static final String TAG = "AesCtrAlgorithm";

    /**
     * 16 bytes selects AES-128, and both methods reject any other key length before touching the
     * cipher.
     */
    private static int KeyLength = 16;
    /**
     * The IV is one AES block, which CTR uses as its starting counter value.
     */
    private static int IvLength = 16;

    // Input layout: IV (IvLength bytes) followed by the encrypted payload.
    public static byte[] decrypt(byte[] encryptData, byte[] secureKey) {
        // Stays null unless every check passes and doFinal succeeds, so a null return tells the
        // caller that decryption failed.
        byte[] result = null;

        if (encryptData == null) {
            Log.e(TAG, "decrypt encryptData is null");
        } else if (secureKey == null) {
            Log.e(TAG, "decrypt secureKey is null");
        } else if (secureKey.length != KeyLength) {
            Log.e(TAG, "decrypt secureKey length is not " + KeyLength + "byte secureKey: " + secureKey.length);
        } else if (encryptData.length < IvLength) {
            Log.e(TAG, "decrypt ciperText's length < " + IvLength);
        } else {
            byte[] iv = new byte[IvLength];
            // Example: a 21-byte input gives a 16-byte IV and a 5-byte payload.
            byte[] enc = new byte[encryptData.length - IvLength];
            System.arraycopy(encryptData, 0, iv, 0, IvLength);
            System.arraycopy(encryptData, IvLength, enc, 0, enc.length);

            try {
                Cipher decipher = Cipher.getInstance(ALGORITHM_NAME);
                SecretKeySpec key = new SecretKeySpec(secureKey, KEY_METHOD);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                // The IV must be the one written by encrypt, and a different IV or key yields
                // wrong bytes rather than an exception, since CTR has no integrity check.
                decipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
                result = decipher.doFinal(enc);
            } catch (NoSuchAlgorithmException eNS) {
                Log.e(TAG, "decrypt it isn't support this algorithm, error: " + eNS.getLocalizedMessage());
            } catch (InvalidKeyException eI) {
                Log.e(TAG, "decrypt security key is invalid, error: " + eI.getLocalizedMessage());
            } catch (InvalidAlgorithmParameterException eIA) {
                Log.e(TAG, "decrypt algorithm parameter is invalid, error: " + eIA.getLocalizedMessage());
            } catch (NoSuchPaddingException eNSP) {
                Log.e(TAG, "decrypt padding is invalid, error: " + eNSP.getLocalizedMessage());
            } catch (BadPaddingException eB) {
                Log.e(TAG, "decrypt bad padding, error: " + eB.getLocalizedMessage());
            } catch (IllegalBlockSizeException eIB) {
                Log.e(TAG, "decrypt illegal block size, error: " + eIB.getLocalizedMessage());
            }
        }

        return result;
    }

    // Output layout: random IV (IvLength bytes) followed by the encrypted payload.
    public static byte[] encrypt(byte[] data, byte[] secureKey) {
        byte[] result = null;

        if (data == null) {
            Log.e(TAG, "encrypt data is null");
        } else if (secureKey == null) {
            Log.e(TAG, "encrypt secureKey is null");
        } else if (secureKey.length != KeyLength) {
            Log.e(TAG, "encrypt secureKey length is not " + KeyLength + "byte, secureKey: " + secureKey.length);
        } else {
            try {
                // A fresh IV on each call keeps the keystream from repeating when the same key
                // encrypts several messages.
                byte[] iv = randomBytes(IvLength);
                Cipher cipher = Cipher.getInstance(ALGORITHM_NAME);
                SecretKeySpec key = new SecretKeySpec(secureKey, KEY_METHOD);
                IvParameterSpec ivSpec = new IvParameterSpec(iv);

                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                byte[] enc = cipher.doFinal(data);

                // Sized from data.length because CTR output matches the input length, so 5 bytes
                // of data give a 21-byte result.
                result = new byte[data.length + IvLength];
                System.arraycopy(iv, 0, result, 0, IvLength);
                System.arraycopy(enc, 0, result, IvLength, enc.length);
            } catch (NoSuchAlgorithmException eNS) {
                Log.e(TAG, "encrypt it isn't support this algorithm, error: " + eNS.getLocalizedMessage());
            } catch (InvalidKeyException eI) {
                Log.e(TAG, "encrypt security key is invalid, error: " + eI.getLocalizedMessage());
            } catch (InvalidAlgorithmParameterException eIA) {
                Log.e(TAG, "encrypt algorithm parameter is invalid, error: " + eIA.getLocalizedMessage());
            } catch (NoSuchPaddingException eNSP) {
                Log.e(TAG, "encrypt padding is invalid, error: " + eNSP.getLocalizedMessage());
            } catch (BadPaddingException eB) {
                Log.e(TAG, "encrypt bad padding, error: " + eB.getLocalizedMessage());
            } catch (IllegalBlockSizeException eIB) {
                Log.e(TAG, "encrypt illegal block size, error: " + eIB.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Creates a new SecureRandom on each call, and an amount of zero gives an empty array.
     */
    public static byte[] randomBytes(int amount) {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[amount];
        random.nextBytes(bytes);
        return bytes;
    }
}
