/*
 * Encrypts and decrypts text with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * Base64. The key and IV are either fixed strings or are derived from the device id. The stored
 * flag "usesNewEncryption" picks between them for single strings. For streams, encryptStream
 * writes a header with the device-derived key and IV, each encrypted under the fixed pair, and
 * then one encrypted record per input line. decryptStream reads that header first and then
 * decrypts each blank-line-separated record with the recovered pair. The class also makes random
 * Base64 tokens and MD5 and SHA-256 hex digests.
 */
package app.account;

import android.util.Base64;

import com.tortetor.utils.TorteTor;
import com.tortetor.utils.LocalizedText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides utilities for use of encryption and other ciphers.
 */
public final class CipherHelper {

    /**
     * Private, so the shared instance below is the only one.
     */
    private CipherHelper() {
    }

    public final static CipherHelper instance = new CipherHelper();

    /**
     * The key and IV are used as their UTF-8 bytes, so they must come to 16, 24 or 32 bytes and
     * exactly 16 bytes. Any failure, such as bad Base64, wrong padding, a wrong key size or null
     * input, is rethrown as IllegalStateException.
     */
    private String aesDecrypt(String inputText, String aesKey, String aesIV) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(aesIV.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] original = cipher.doFinal(Base64.decode(inputText, Base64.DEFAULT));
            return new String(original, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to decrypt", ex);
        }
    }

    /**
     * Base64.DEFAULT wraps its output at 76 characters and ends it with a newline, which the
     * stream format relies on. Any failure returns null instead of throwing.
     */
    private String aesEncrypt(String inputText, String aesKey, String aesIV) {
        try {
            IvParameterSpec ivSpec = new IvParameterSpec(aesIV.getBytes(StandardCharsets.UTF_8));
            SecretKeySpec keySpec = new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] bytesToBeEncrypted = inputText.getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(bytesToBeEncrypted), Base64.DEFAULT);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the AES initialization vector (IV): derived from the device id, or the fixed one.
     */
    private String getIv(boolean useDeviceId) {
        // Only the first 16 characters of the derived value are kept, which gives the 16-byte IV
        // CBC needs when the characters are single-byte.
        return (useDeviceId)
                ? LocalizedText.deriveIv(LocalizedText.deriveKey(TorteTor.getDeviceID())).substring(0, 16)
                : "REPLACE_16CH_IV_"; // old hardcoded IV
    }

    /**
     * Returns the AES encryption key: derived from the device id, or the fixed one.
     */
    private String getKey(boolean useDeviceId) {
        // The first 32 characters give a 256-bit AES key when the characters are single-byte.
        return (useDeviceId)
                ? LocalizedText.deriveKey(TorteTor.getDeviceID()).substring(0, 32)
                : "REPLACE_WITH_32_CHAR_AES_KEY____"; // old hardcoded key
    }

    public final String decryptText(String inputText) {
        // The flag is read on every call and defaults to false, which selects the fixed pair. Text
        // can only be decrypted while the flag has the value it had at encryption.
        boolean useDeviceId = TorteTor.getBoolean("usesNewEncryption", false);
        return this.aesDecrypt(inputText, this.getKey(useDeviceId), this.getIv(useDeviceId));
    }

    public final String decryptStream(InputStream inputStream) {
        StringBuilder string = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder chunkOfString = new StringBuilder();
        String iv = null;
        String key = null;
        String line = "";
        while (line != null) {
            try {
                line = reader.readLine();
            } catch (Exception e) {
                // A read error throws away the pending chunk, and the null line ends the loop.
                chunkOfString = new StringBuilder();
                line = null;
                continue;
            }
            // Blank lines before the key and IV are skipped. Once both are set, blank lines and
            // the end of input (null) go on to close a chunk.
            if (key != null && iv != null || !"".equals(line)) {
                if (key == null) { // initialize the aes key
                    // The first non-blank line holds this stream's key, encrypted under the fixed
                    // pair.
                    key = this.aesDecrypt(line, "REPLACE_WITH_32_CHAR_AES_KEY____", "REPLACE_16CH_IV_");
                    continue;
                } else if (iv == null) { // initialize the aes initialization vector
                    iv = this.aesDecrypt(line, "REPLACE_WITH_32_CHAR_AES_KEY____", "REPLACE_16CH_IV_");
                    continue;
                } else if (line == null || "".equals(line)) { // include decrypted strings
                    string.append("\n");
                    string.append(this.aesDecrypt(chunkOfString.toString(), key, iv));
                    chunkOfString = new StringBuilder();
                    continue;
                }
                // Wrapped Base64 lines of one record are joined into a single chunk.
                chunkOfString.append("\n");
                chunkOfString.append(line);
            }
        }
        return string.toString();
    }

    public final String encryptText(String value) {
        boolean useDeviceId = TorteTor.getBoolean("usesNewEncryption", false);
        return this.aesEncrypt(value, this.getKey(useDeviceId), this.getIv(useDeviceId));
    }

    public final String encryptStream(InputStream inputStream) {
        // The device-derived pair is always used here, whatever the flag says, because readers
        // recover it from the header.
        boolean useDeviceId = true;
        String key = this.getKey(useDeviceId);
        String iv = this.getIv(useDeviceId);
        StringBuilder string = new StringBuilder();
        // append the current encryption key and iv, encrypted with the fixed key
        string.append(this.aesEncrypt(key, "REPLACE_WITH_32_CHAR_AES_KEY____", "REPLACE_16CH_IV_"));
        string.append(this.aesEncrypt(iv, "REPLACE_WITH_32_CHAR_AES_KEY____", "REPLACE_16CH_IV_"));
        // Each Base64 output already ends in a newline, so this extra newline, like the one
        // appended after each record, leaves the blank line that decryptStream splits on.
        string.append("\n");
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        while (line != null) {
            // Reset so that both end of input and a read error leave line null and stop the loop.
            line = null;
            try {
                line = reader.readLine();
                if (line == null) {
                    continue;
                }
            } catch (Exception e) {
                continue;
            }
            string.append(this.aesEncrypt(line, key, iv));
            string.append("\n");
        }
        return string.toString();
    }

    /**
     * A non-positive length gives "". Otherwise, length random bytes become unwrapped Base64; for
     * example, 16 bytes give 24 characters.
     */
    public final String randomToken(int length) {
        if (length <= 0)
            return "";
        SecureRandom random = new SecureRandom();
        byte[] token = new byte[length];
        random.nextBytes(token);
        return Base64.encodeToString(token, Base64.NO_WRAP);
    }

    public final String md5Hex(String s) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Masking turns the signed byte into 0 to 255; for example, -1 becomes "ff" and 10
                // becomes "a", which is padded to "0a", giving 32 hex characters in all.
                StringBuilder hexByte = new StringBuilder(Integer.toHexString(b & 0xFF));
                while (hexByte.length() < 2)
                    hexByte.insert(0, "0");
                hexString.append(hexByte);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // "" is reached only when MD5 is unavailable.
        return "";
    }

    /**
     * The digest is read as a positive BigInteger, and %064x restores any leading zeros, so the
     * result is always 64 hex characters unless SHA-256 is unavailable, which gives "".
     */
    public final String sha256Hex(String text) {
        try {
            // Static getInstance method is called with hashing SHA
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // digest() method called
            // to calculate message digest of an input
            // and return array of byte
            byte[] messageDigest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            // Convert message digest into hex value
            return String.format("%064x", new BigInteger(1, messageDigest));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
