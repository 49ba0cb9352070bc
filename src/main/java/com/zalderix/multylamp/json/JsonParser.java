/*
 * Converts between JSON text and Java objects, including lists of one element type.
 */
package com.zalderix.multylamp.json;

import java.lang.reflect.Type;
import java.util.List;

public interface JsonParser {

    <T> T fromJson(String json, Class<T> clazz);

    <T> T fromJson(String json, Type type);

    /**
     * Serializes obj into a JSON string.
     */
    String toJson(Object obj);

    <T> List<T> fromJsonList(String json, Class<T> clazz);
}
