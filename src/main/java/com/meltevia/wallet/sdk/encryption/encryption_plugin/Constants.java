/*
 * Holds shared constant values for the encryption plugin: channel names, response map keys and the
 * success code, thread pool sizing derived from the processor count, report pacing, a cipher
 * transformation, a cache key and names for sensitive values. In the code here, METHOD_NAME and
 * METHOD_NAME_NATIVE name the two channels, KEY_CODE and CODE_SUCCESS drive BaseHandler.isSuccess,
 * KEEP_ALIVE_SECONDS bounds the result fetch, and TRACK_INTERVAL spaces native-to-Flutter
 * messages.
 */
package com.meltevia.wallet.sdk.encryption.encryption_plugin;

public class Constants {

    public static final String TAG = "encryption_plugin";

    public static final String METHOD_NAME = "meltevia://channel/encryption";

    public static final String METHOD_NAME_NATIVE = "meltevia://channel/encryption/native";

    // 错误码：0-调用成功；-1-调用失败；其他-待定
    public static final int CODE_SUCCESS = 0;

    // 数据
    public static final String KEY_DATA = "data";

    // 错误码
    public static final String KEY_CODE = "code";

    // 错误信息
    public static final String KEY_MESSAGE = "msg";

    /**
     * 返回可用处理器的Java虚拟机的数量
     */
    public final static int CPU_PROCESSOR = Runtime.getRuntime().availableProcessors();

    /**
     * Evaluated once at class load from CPU_PROCESSOR, so on a device reporting 4 processors this
     * is 5 and MAXIMUM_POOL_SIZE is 10.
     */
    public final static int CORE_POOL_SIZE = CPU_PROCESSOR + 1;

    public final static int MAXIMUM_POOL_SIZE = CPU_PROCESSOR + 6;

    public final static int KEEP_ALIVE_SECONDS = 15;

    public final static int QUEUE_CAPACITY = 200;

    /**
     * Milliseconds that ChannelManager's worker sleeps after posting each message.
     */
    public final static Long TRACK_INTERVAL = 2000L;


    public static class Crypto {

        public static final String AES_KEY_DEFAULT_APP_ID = "meltevia";// 默认的APP ID
        public static final String IMAGE_NAME = "background-complet.png";
        public static final String IMAGE_NAME_FINGERPRINT = "e4d94f157df32d703b388ac25febba30";

        /**
         * A String "1", separate from the outer int CODE_SUCCESS of 0; the two are not
         * interchangeable.
         */
        public static final String CODE_SUCCESS = "1";

        /**
         * 加解密运算
         */
        public static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    }

    public static class Cache {
        public static final String KEY_PRIVATE_KEY = "_cache_private_key";
    }

    public static class ChannelMethodName {
        /**
         * 埋点事件方法名称
         */
        public static final String trackReport = "trackReport";

    }

    public static class Mpc {
        /**
         * 敏感数据加解密秘钥
         */
        public static final String SIGN_KEY_NAME_KEY = "BmpcKey";

        public static final String SIGN_KEY_NAME_TOKEN = "BmpcToken";

        public static final String SIGN_KEY_NAME_PAY_PASSWORD = "BmpcPayPassword";

        public static final String SIGN_KEY_NAME_LANG = "BmpcLang";
        public static final String SIGN_KEY_NAME_CHAIN_PARAMS = "chain_params";
    }
}
