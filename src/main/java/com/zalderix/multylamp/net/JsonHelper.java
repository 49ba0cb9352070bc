package com.zalderix.multylamp.net;

import com.google.gson.Gson;
import com.zalderix.multylamp.json.GsonParser;
import com.zalderix.multylamp.json.JsonParser;

/**
 * The app's one JSON parser, and the Gson behind it.
 */
public class JsonHelper {
    private static final JsonHelper instance = new JsonHelper();
    private final Gson gson = new Gson();
    private final JsonParser parser = new GsonParser();

    public static JsonHelper getInstance() {
        return instance;
    }

    public JsonParser getParser() {
        return parser;
    }

    public Gson getGson() {
        return gson;
    }
}
