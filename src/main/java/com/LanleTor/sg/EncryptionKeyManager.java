package com.LanleTor.sg;

/**
 * Holds the values the app hands to the terminal-risk SDK: the sg config that
 * SecondPartyReflects.gsc answers and the a_key that TR.ts signs.
 */
public class EncryptionKeyManager {

    private static volatile EncryptionKeyManager instance;

    private String encryptionSgconfig;

    private String a_key;

    public static EncryptionKeyManager getInstance() {
        if (instance == null) {
            synchronized (EncryptionKeyManager.class) {
                if (instance == null) {
                    instance = new EncryptionKeyManager();
                }
            }
        }
        return instance;
    }

    public String getEncryptionSgconfig() {
        return encryptionSgconfig;
    }

    public void setEncryptionSgconfig(String encryptionSgconfig) {
        this.encryptionSgconfig = encryptionSgconfig;
    }

    public String getA_key() {
        return a_key;
    }

    public void setA_key(String a_key) {
        this.a_key = a_key;
    }
}
