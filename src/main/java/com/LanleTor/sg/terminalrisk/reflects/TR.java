/*
 * Gathers device traits for risk checks and produces a signature over a key string using a
 * keystore key. ts first calls st, which skips devices at 4 GB or below, creates the RSA key pair
 * under a fixed alias once, and reports whether that key lives in secure hardware. st also leaves
 * the loaded keystore in mKeyStore for ts to use. Only on a hardware result does ts return the
 * cached signature, or else sign the key from EncryptionKeyManager and cache it. ts and its
 * helpers report failures as negative string codes.
 */
package com.LanleTor.sg.terminalrisk.reflects;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.LanleTor.sg.EncryptionKeyManager;
import com.LanleTor.sg.SPUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Enumeration;

public class TR {

    public static final String TAG = "TR_class"; // 设置日志的 TAG 为 "TR_class"

    private static final String SP_SIGNATURE = "tee_rsa_signature";

    private static final String mAlias = "bgdi_info";

    private static KeyStore mKeyStore = null;

    /**
     * Reads only the first line of /proc/meminfo and truncates to whole GB, so "MemTotal: 7853124
     * kB" gives 7853124 / 1048576 = 7. If that line is not MemTotal, the result stays 0.
     */
    private static long getMemInfoGB() {
        long memInfoGB = 0L;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line = reader.readLine();
            if (line != null && line.startsWith("MemTotal:")) {
                String[] memInfo = line.split("\\s+");
                int totalMemoryKB = Integer.parseInt(memInfo[1]); // KB
                memInfoGB = totalMemoryKB / (1024L * 1024L); // GB
            }
        } catch (IOException ex) {
            // Don't care error.
        }
        return memInfoGB;
    }

    private static boolean isLowMem() {
        // Because of the truncation, a device reporting 4.9 GB counts as 4 and is low, and so is
        // one whose size could not be read (0).
        return getMemInfoGB() <= 4; // 4GB and below
    }

    private static String ti0() {
        String interfaceNames = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Each name is followed by a separator, giving for example "lo|wlan0|". On an
                // exception, the names gathered so far are returned.
                interfaceNames += networkInterface.getName() + "|";
            }
        } catch (Exception ex) {
            // Don't care error.
        }
        return interfaceNames;
    }

    private static String al() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    private static String st() {
        // Codes: "1" means the key is in secure hardware, "0" outside it, "-1" no key under the
        // alias, "-2" any exception, and "-3" low memory.
        String feature = "-2";
        try {
            if (isLowMem()) {
                return "-3";
            }

            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            mKeyStore.load(null);

            // The key pair is made once and persists in the keystore, so later calls only read its
            // properties.
            if (!mKeyStore.containsAlias(mAlias)) {
                KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec.Builder(
                        mAlias,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
                                KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                        .setUserAuthenticationRequired(false)
                        .build();

                keyPairGenerator.initialize(parameterSpec);
                keyPairGenerator.generateKeyPair();
            }

            Key key = mKeyStore.getKey(mAlias, null);
            if (key != null) {
                KeyFactory factory = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
                KeyInfo keyInfo = factory.getKeySpec(key, KeyInfo.class);
                feature = keyInfo.isInsideSecureHardware() ? "1" : "0";
            } else {
                feature = "-1";
            }
        } catch (Exception e) {
            // Don't care error.
        }
        return feature;
    }

    public static String ts(Context context) {
        String result = "-2";
        try {
            String teeState = st();
            // Any code other than "1" is passed through, so signing happens only with a
            // secure-hardware key.
            if (!"1".equals(teeState)) {
                return teeState;
            }

            // A stored signature is reused without re-signing. clearSignatureCache removes it so
            // the next call signs again.
            String signature = SPUtil.getKeyValue(context, SP_SIGNATURE);
            if (signature != null && !signature.isEmpty()) {
                return signature;
            }

            // mKeyStore was loaded by the st call above, which just found this key.
            Key key = mKeyStore.getKey(mAlias, null);
            if (key == null) {
                return "-1";
            }

            String aKey = EncryptionKeyManager.getInstance().getA_key();
            if (aKey == null || aKey.isEmpty()) {
                return "-4";
            }

            return signWithRSA(context, (PrivateKey) key, aKey);
        } catch (Exception e) {
            // Don't care error.
        }
        return result;
    }

    public static void clearSignatureCache(Context context) {
        SPUtil.remove(context, SP_SIGNATURE);
    }

    /**
     * Signs the UTF-8 bytes of aKey with SHA256withRSA, stores the single-line Base64 result, and
     * returns it. Any failure yields "-5" and nothing is stored.
     */
    private static String signWithRSA(Context context, PrivateKey privateKey, String aKey) {
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(privateKey);
            signer.update(aKey.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            SPUtil.save(context, SP_SIGNATURE, signature);
            return signature;
        } catch (Exception e) {
            // Don't care error.
        }
        return "-5";
    }
}
