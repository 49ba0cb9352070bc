/*
 * Implements JsonParser with one Gson instance that is created in the constructor and never
 * reassigned. The null checks on gson therefore always take the Gson branch.
 */
package com.zalderix.multylamp.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GsonParser implements JsonParser {
    private Gson gson;

    public GsonParser() {
        gson = new Gson();
    }

    @Override
    public <T> T fromJson(String json, Class<T> clazz) {
        return gson != null ? gson.fromJson(json, clazz) : null;
    }

    @Override
    public <T> T fromJson(String json, Type type) {
        return gson != null ? gson.<T>fromJson(json, type) : null;
    }

    @Override
    public String toJson(Object obj) {
        return gson != null ? gson.toJson(obj) : null;
    }

    /**
     * The text must be a JSON array, since getAsJsonArray throws on anything else; each element is
     * converted to clazz, and "[]" yields an empty list.
     */
    @Override
    public <T> List<T> fromJsonList(String json, Class<T> clazz) {
        List<T> lst = new ArrayList<>();
        com.google.gson.JsonParser parse = new com.google.gson.JsonParser();
        for (JsonElement elem : parse.parse(json).getAsJsonArray()) {
            lst.add(gson.fromJson(elem, clazz));
        }
        return lst;
    }
}
