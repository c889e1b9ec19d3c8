/*
 * Copies values between the public fields of plain objects and org.json objects by reflection, for
 * single objects and for lists. build reads the public fields from Class.getFields, inherited and
 * static ones included, and puts each value under the field's name. create instantiates the class
 * and fills each field whose name is a key in the JSON, with setField converting the value by the
 * field's declared type. A FieldFilter picks which fields take part: build without a filter uses
 * all public fields, but create without one defaults to FILTER_FROM_SERVER.
 */
package bravevex.lonicera.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.data.bean.FromServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 为数据对象提供 json 格式化生成以及创建的工具类，支持多种格式整合转换，请尽量用于处理标准的 bean 对象
 */
public abstract class JsonObjectUtils {
    /**
     * Accepts only fields that carry the FromServer annotation; both create overloads without a
     * filter argument pass it in.
     */
    public static final FieldFilter FILTER_FROM_SERVER = new FieldFilter() {

        @Override
        public boolean accept(Field field) {
            return field.isAnnotationPresent(FromServer.class);
        }
    };

    public static JSONObject build(Object object) throws IllegalArgumentException, IllegalAccessException, JSONException {
        return build(object, null);
    }

    public static JSONObject build(Object object, FieldFilter filter) throws IllegalArgumentException, IllegalAccessException, JSONException {
        JSONObject jsonObject = new JSONObject();
        if (object != null) {
            Field[] fs = object.getClass().getFields();
            if (fs != null && fs.length > 0) {
                for (int i = 0; i < fs.length; i++) {
                    Field f = fs[i];
                    f.setAccessible(true);
                    if (filter == null || filter.accept(f)) {
                        // Values are put as Field.get returns them, so a nested object is not
                        // passed through build, and org.json stores no key for a null value.
                        jsonObject.put(f.getName(), f.get(object));
                    }
                }
            }
        }

        return jsonObject;
    }


    public static <T> T create(JSONObject jsonObject, Class<T> clzz) throws InstantiationException, IllegalAccessException, IllegalArgumentException, JSONException {
        return create(jsonObject, clzz, FILTER_FROM_SERVER);
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(JSONObject jsonObject, Class<T> clzz, FieldFilter filter) throws InstantiationException, IllegalAccessException, IllegalArgumentException, JSONException {
        T object = null;
        // A null JSON object gives null rather than an empty instance; otherwise newInstance needs
        // an accessible no-argument constructor, and fields missing from the JSON keep their
        // defaults.
        if (jsonObject != null) {
            Field[] fs = clzz.getFields();
            object = clzz.newInstance();
            if (fs != null && fs.length > 0) {
                for (int i = 0; i < fs.length; i++) {
                    Field f = fs[i];
                    f.setAccessible(true);
                    if (filter == null || filter.accept(f)) {
                        setField(object, f, jsonObject);
                    }
                }
            }
        }
        return object;
    }

    @SuppressWarnings({"unchecked"})
    private static void setField(Object object, Field f, JSONObject jsonObject) throws JSONException, IllegalAccessException, IllegalArgumentException {
        Class<?> type = f.getType();
        String name = f.getName();
        if (jsonObject.has(name)) {
            if (type == boolean.class || type == Boolean.class) {
                boolean value = jsonObject.getBoolean(name);
                f.set(object, value);
            } else if (type == char.class || type == Character.class) {
                // char, byte and short read the JSON number as an int and cast it, so out-of-range
                // numbers wrap; for example, 300 becomes the byte 44.
                char value = (char) jsonObject.getInt(name);
                f.set(object, value);
            } else if (type == byte.class || type == Byte.class) {
                byte value = (byte) jsonObject.getInt(name);
                f.set(object, value);
            } else if (type == short.class || type == Short.class || type == int.class || type == Integer.class) {
                int value = jsonObject.getInt(name);
                if (type == short.class || type == Short.class) {
                    f.set(object, (short) value);
                } else {
                    f.set(object, value);
                }
            } else if (type == long.class || type == Long.class) {
                long value = jsonObject.getLong(name);
                f.set(object, value);
            } else if (type == float.class || type == Float.class) {
                float value = (float) jsonObject.getDouble(name);
                f.set(object, value);
            } else if (type == double.class || type == Double.class) {
                double value = jsonObject.getDouble(name);
                f.set(object, value);
            } else {
                // Any other field type gets the raw value from get, so the field must accept that
                // object, such as a String field for a JSON string; otherwise Field.set throws
                // IllegalArgumentException.
                f.set(object, jsonObject.get(name));
            }
        }
    }


    public static JSONArray build(List<?> objects) throws IllegalArgumentException, IllegalAccessException, JSONException {
        return build(objects, null);
    }

    public static JSONArray build(List<?> objects, FieldFilter filter) throws IllegalArgumentException, IllegalAccessException, JSONException {
        JSONArray jsonArray = new JSONArray();
        // A null or empty list gives an empty array, and each element is converted with the same
        // filter.
        if (objects != null && !objects.isEmpty()) {
            for (int i = 0; i < objects.size(); i++) {
                Object object = objects.get(i);
                jsonArray.put(build(object, filter));
            }
        }
        return jsonArray;
    }


    public static <T> List<T> create(JSONArray jsonArray, Class<T> clzz) throws InstantiationException, IllegalAccessException, IllegalArgumentException, JSONException {
        return create(jsonArray, clzz, FILTER_FROM_SERVER);
    }

    public static <T> List<T> create(JSONArray jsonArray, Class<T> clzz, FieldFilter filter) throws InstantiationException, IllegalAccessException, IllegalArgumentException, JSONException {
        List<T> objects = null;
        // A null array gives a null list, not an empty one; an element that is not an object makes
        // getJSONObject throw JSONException, which ends the whole conversion.
        if (jsonArray != null) {
            objects = new ArrayList<T>();
            for (int i = 0; i < jsonArray.length(); i++) {
                T t = create(jsonArray.getJSONObject(i), clzz, filter);
                objects.add(t);
            }
        }
        return objects;
    }


    /**
     * Called once per reflected field by build and create; returning true includes the field.
     */
    public interface FieldFilter {
        boolean accept(Field field);
    }
}
