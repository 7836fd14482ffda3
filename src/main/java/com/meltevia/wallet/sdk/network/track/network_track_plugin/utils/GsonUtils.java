/*
 * Wraps Gson for JSON conversion. A lazily built shared instance registers a custom Map<String,
 * Object> deserializer and turns off HTML escaping, and each fromJson or toJson call derives its
 * own copy with a chosen date format. Conversion errors give null, or fromJson can rethrow them on
 * request.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils;

import com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.gson.MapDeserializerDoubleAsIntFix;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class GsonUtils {

    public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static Gson gson = null;

    /**
     * Builds the shared instance on the first call only and returns it afterwards; the converters
     * call this before reading the field.
     */
    public static Gson buildGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                .registerTypeAdapter(new TypeToken<Map<String, Object>>() {}.getType(),
                    new MapDeserializerDoubleAsIntFix())
                .disableHtmlEscaping()
                .create();
        }
        return gson;
    }

    /**
     * 将JSON转换成javaBean
     */
    public static <T> T fromJson(String json, Type type) {
        return fromJson(json, type, DEFAULT_DATE_PATTERN, false);
    }

    /**
     * 将JSON转换成javaBean
     */
    public static <T> T fromJson(String json, Type type, boolean throwable) {
        return fromJson(json, type, DEFAULT_DATE_PATTERN, throwable);
    }

    /**
     * 将JSON转换成javaBean
     */
    public static <T> T fromJson(String jsonString, Type type, String datePattern, boolean throwable) {
        // Null or empty input returns null before any parsing; whitespace-only text is not blank
        // and goes on to Gson.
        if (StringUtils.isBlank(jsonString)) {
            return null;
        }
        if (gson == null) {
            buildGson();
        }

        // newBuilder copies the shared configuration, Map adapter included, so the per-call date
        // format leaves the shared instance unchanged.
        GsonBuilder gb = gson.newBuilder();

        datePattern = StringUtils.isBlank(datePattern) ? DEFAULT_DATE_PATTERN : datePattern;
        gb.disableHtmlEscaping().setDateFormat(datePattern);

        Gson g = gb.create();
        T t = null;
        try {
            t = g.fromJson(jsonString, type);
        } catch (Exception e) {
            // With throwable set, the parse error reaches the caller; otherwise the stack trace is
            // printed and null is returned.
            if (throwable)
                throw e;
            else
                e.printStackTrace();
        }
        return t;
    }

    /**
     * 将javabean转成josn
     */
    public static String toJson(Object target) {
        return toJson(target, DEFAULT_DATE_PATTERN);
    }

    /**
     * 将javabean转成josn
     */
    public static String toJson(Object target, String datePattern) {
        if (gson == null) {
            buildGson();
        }
        GsonBuilder gb = gson.newBuilder();
        datePattern = StringUtils.isBlank(datePattern) ? DEFAULT_DATE_PATTERN : datePattern;
        gb.disableHtmlEscaping().setDateFormat(datePattern);
        Gson g = gb.create();
        String jsonString = null;
        try {
            // Serialization failures are printed and become a null return rather than an
            // exception.
            jsonString = g.toJson(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * 通过集合父类和子类生成Type,e.g.
     * <p/>
     * Type type = GsonUtils.generateType(ArrayList.class,JavaBean.class);
     * <p/>
     * 上面的type等价于List<JavaBean>
     */
    public static Type generateType(Class collectionClazz, Class elementClazz) {
        // A null owner gives a type with no enclosing type; the result can be passed directly to
        // fromJson.
        return $Gson$Types.newParameterizedTypeWithOwner(null, collectionClazz, elementClazz);
    }
}
