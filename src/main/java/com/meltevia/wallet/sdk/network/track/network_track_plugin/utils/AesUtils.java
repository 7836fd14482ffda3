/*
 * Encrypts and decrypts strings with AES-CBC and PKCS5 padding, using the same 32-byte key rule as
 * the GCM helper but placing the IV before the ciphertext. Encryption failures are logged and
 * reported as a tracking event; decryption failures are only logged. Both directions return null
 * on failure.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.util.Base64;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.core.NetworkTrackManager;
import com.elvishew.xlog.XLog;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    public static String encryptToBase64(String plainText, String key) {
        try {
            byte[] keyBytes = genKey(key);
            byte[] iv = new byte[16];
            // A random 16-byte IV is prepended so decrypt can recover it. A 5-byte plaintext pads
            // to one block, giving 32 bytes and 44 Base64 characters.
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] finalBuf = new byte[cipherText.length + 16];
            System.arraycopy(iv, 0, finalBuf, 0, 16);
            System.arraycopy(cipherText, 0, finalBuf, 16, cipherText.length);

            return Base64.encodeToString(finalBuf, Base64.NO_WRAP);
        } catch (Exception e) {
            XLog.e(e);
            Map<String, Object> map = new HashMap<>(3);
            map.put("content", e.toString());
            // The event carries the exception text, and execution then falls through to return
            // null.
            NetworkTrackManager.getInstance().reportEvent("b13567", "bk_app_packet_encrypt_error_sys", map);
        }

        return null;
    }

    public static String decryptFromBase64(String cipherText, String key) {

        String result=null;
        try {
            // Malformed Base64 throws here and is caught, so the caller gets null.
            byte[] content = Base64.decode(cipherText, Base64.NO_WRAP);
            result = decrypt(content, key);
        } catch (Exception e) {
            XLog.e(e);
        }
        return result;
    }

    private static String decrypt(byte[] content, String key) {
        try {
            // At least 17 bytes are needed: the 16-byte IV plus some ciphertext. A wrong key
            // usually fails the padding check in doFinal, but can also yield garbled text.
            if (content == null || content.length < 17) {
                return null;
            }

            byte[] keyBytes = genKey(key);
            byte[] iv = new byte[16];
            System.arraycopy(content, 0, iv, 0, 16);

            byte[] cipherText = new byte[content.length - 16];
            System.arraycopy(content, 16, cipherText, 0, cipherText.length);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] plainBytes = cipher.doFinal(cipherText);
            return new String(plainBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            XLog.e(e);
        }

        return null;
    }

    /**
     * UTF-8 key bytes are truncated or zero-filled to 32. If reading the key throws, as for a null
     * key, a new 32-byte array is returned instead.
     */
    private static byte[] genKey(String key) {
        try {
            byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] origin = new byte[32];

            for (int i = 0; i < 32; ++i) {
                if (i < bytes.length) {
                    origin[i] = bytes[i];
                } else {
                    origin[i] = 0;
                }
            }

            return origin;
        } catch (Exception e) {
            return new byte[32];
        }
    }
}
