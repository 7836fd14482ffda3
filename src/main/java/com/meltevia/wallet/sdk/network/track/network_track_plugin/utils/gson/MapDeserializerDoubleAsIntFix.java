/*
 * A Gson deserializer for Map<String, Object> that walks the JSON tree itself. read recurses
 * through the tree, turning arrays into ArrayLists and objects into LinkedTreeMaps that keep key
 * order. Primitives become Boolean, String or a number. It takes effect only once it is registered
 * for the map type on a Gson builder.
 */
package com.meltevia.wallet.sdk.network.track.network_track_plugin.utils.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads a Map<String, Object> the way Gson does, except that whole numbers come back as Integer
 * (or Long when they don't fit) instead of Double, so 1 stays 1 and not 1.0 when written again.
 */
public class MapDeserializerDoubleAsIntFix implements JsonDeserializer<Map<String, Object>> {

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // The cast throws ClassCastException when the root is an array or a primitive. A JSON null
        // at the root gives null.
        return (Map<String, Object>) read(json);
    }

    public Object read(JsonElement in) {
        if (in.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            JsonArray array = in.getAsJsonArray();
            for (JsonElement element : array) {
                list.add(read(element));
            }
            return list;
        } else if (in.isJsonObject()) {
            Map<String, Object> map = new LinkedTreeMap<>();
            JsonObject object = in.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                map.put(entry.getKey(), read(entry.getValue()));
            }
            return map;
        } else if (in.isJsonPrimitive()) {
            JsonPrimitive primitive = in.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isString()) {
                return primitive.getAsString();
            } else if (primitive.isNumber()) {
                Number num = primitive.getAsNumber();
                double value = num.doubleValue();
                // A value counts as whole when it equals its ceiling. For example, 3.0 gives int 3
                // and 3.5 stays Double. Infinities and NaN stay Double.
                if (!Double.isInfinite(value) && Math.ceil(value) == value) {
                    // Taken from the Number, not the double. For example, 3000000000 lies outside
                    // the int range and comes back as Long.
                    long longValue = num.longValue();
                    if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                        return (int) longValue;
                    }
                    return longValue;
                }
                return value;
            }
        }
        // JSON null, and anything not matched above, becomes null.
        return null;
    }
}
