/*
 * Encrypts and decrypts strings with AES in GCM mode, deriving a 32-byte key from text and packing
 * the ciphertext and IV into one Base64 string. encrypt and decrypt are inverses only under the
 * same key text. Both return null on any failure, including a wrong key, altered data or null
 * input.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESGCMEncryptor {
    private static final int IV_SIZE = 12;
    private static final int TAG_BIT_LENGTH = 128;

    /**
     * Takes the key's UTF-8 bytes and truncates or zero-pads them to exactly 32, so the cipher
     * always gets an AES-256 key; a 16-character ASCII key becomes those 16 bytes plus 16 zero
     * bytes.
     */
    private static byte[] processKey(String key) {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        byte[] paddedKey = new byte[32];
        System.arraycopy(keyBytes, 0, paddedKey, 0, Math.min(keyBytes.length, paddedKey.length));
        return paddedKey;
    }

    private static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }

    public static String encrypt(String strKey, String messageToEncrypt) {
        try {
            byte[] keyBytes = processKey(strKey);
            byte[] iv = new byte[IV_SIZE];
            // A fresh random 12-byte IV per call makes repeated encryptions of the same text
            // differ, as GCM requires a distinct IV for each message under one key.
            new SecureRandom().nextBytes(iv);

            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            GCMParameterSpec spec = new GCMParameterSpec(TAG_BIT_LENGTH, iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);

            byte[] encrypted = cipher.doFinal(messageToEncrypt.getBytes(StandardCharsets.UTF_8));
            // The layout is the ciphertext with the 16-byte tag that doFinal appends, then the
            // 12-byte IV at the end; a 21-byte message gives 21 + 16 + 12 = 49 bytes before
            // Base64.
            byte[] result = new byte[encrypted.length + IV_SIZE];
            System.arraycopy(encrypted, 0, result, 0, encrypted.length);
            System.arraycopy(iv, 0, result, encrypted.length, IV_SIZE);

            return encodeBase64(result);
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String strKey, String encryptedMessage) {
        try {
            byte[] keyBytes = processKey(strKey);
            byte[] decoded = decodeBase64(encryptedMessage);

            // Under 13 bytes cannot hold the IV plus data. Inputs of 13 to 27 bytes pass this
            // check but fail in doFinal for lacking a full tag, and end in the catch.
            if (decoded.length < IV_SIZE + 1) {
                return null;
            }

            byte[] encrypted = new byte[decoded.length - IV_SIZE];
            byte[] iv = new byte[IV_SIZE];
            System.arraycopy(decoded, 0, encrypted, 0, encrypted.length);
            System.arraycopy(decoded, encrypted.length, iv, 0, IV_SIZE);

            SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
            GCMParameterSpec spec = new GCMParameterSpec(TAG_BIT_LENGTH, iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            byte[] decrypted = cipher.doFinal(encrypted);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Round-trips a sample string through encrypt and decrypt and prints both results.
     */
    public static void main(String[] args) {
        String key = "1234567890123456";
        String original = "Hello, AES-GCM world!";

        String encrypted = encrypt(key, original);
        System.out.println("加密后: " + encrypted);

        String decrypted = decrypt(key, encrypted);
        System.out.println("解密后: " + decrypted);
    }
}
