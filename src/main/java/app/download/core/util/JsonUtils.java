/*
 * Thin static wrappers: fastjson for typed objects and string maps, and org.json for JSONObject.
 */
package app.download.core.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json 转换工具类
 */
public class JsonUtils {

    public static <E> E parseObject(String json, Class<E> type) {
        return JSON.parseObject(json, type);
    }

    public static Map<String, String> parseStringMap(String jsonString) {
        // The anonymous subclass keeps the generic Map<String, String> type at runtime for
        // fastjson.
        TypeReference<Map<String, String>> typeRef = new TypeReference<Map<String, String>>() {};
        return JSON.parseObject(jsonString, typeRef.getType());
    }

    /**
     * Parse errors are printed and turned into null, so callers must check for null.
     */
    public static JSONObject parseJsonObject(String string) {
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
