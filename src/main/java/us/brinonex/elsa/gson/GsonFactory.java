/*
 * Keeps one shared Gson instance and wraps it in helpers that return null instead of throwing.
 * Each parse helper returns null for null or empty input and for a JsonSyntaxException. The
 * overloads differ only in taking a Class or a Type, and in whether a failure is printed and
 * reported with a tag through FirebaseJsonUtil. clone writes and reads with the same instance, so
 * field names map the same way in both directions.
 */
package us.brinonex.elsa.gson;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;

import us.brinonex.elsa.firebase.model.FirebaseJsonUtil;
import us.brinonex.elsa.utils.StringUtils;

public class GsonFactory {

    /**
     * Built once when the class loads. The naming policy maps a Java field such as offerPackage to
     * the JSON key offer_package in both directions, and characters like < and = are written
     * literally, not escaped.
     */
    private static final Gson gson = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * Copies by a round trip through JSON, so the result is a new cls instance holding only what
     * Gson serializes; cls may differ from the source type as long as the keys fit.
     */
    public static Object clone(Object object, Class cls) {
        if (object == null || cls == null) {
            return null;
        }

        String jsonStr = get().toJson(object);
        if (StringUtils.isNullOrEmpty(jsonStr)) {
            return null;
        }

        try {
            return get().fromJson(jsonStr, cls);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    public static Object fromJson(String jsonStr, Class cls) {
        if (StringUtils.isNullOrEmpty(jsonStr)) {
            return null;
        }

        try {
            return get().fromJson(jsonStr, cls);
        } catch (JsonSyntaxException ex) {
            return null;
        }
    }

    /**
     * Only the tagged overloads send the tag, the raw string and the error message to
     * FirebaseJsonUtil.
     */
    public static Object fromJson(String tag, String jsonStr, Class cls) {
        if (StringUtils.isNullOrEmpty(jsonStr)) {
            return null;
        }

        try {
            return get().fromJson(jsonStr, cls);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            FirebaseJsonUtil.trackMalformedError(tag, jsonStr, ex.getLocalizedMessage());
        }
        return null;
    }

    public static Object fromJson(String tag, String jsonStr, Type type) {
        if (StringUtils.isNullOrEmpty(jsonStr)) {
            return null;
        }

        try {
            return get().fromJson(jsonStr, type);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
            FirebaseJsonUtil.trackMalformedError(tag, jsonStr, ex.getLocalizedMessage());
        }
        return null;
    }

    public static Object fromJson(String jsonStr, Type type) {
        if (StringUtils.isNullOrEmpty(jsonStr)) {
            return null;
        }

        try {
            return get().fromJson(jsonStr, type);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static final Gson get() {
        return gson;
    }
}
