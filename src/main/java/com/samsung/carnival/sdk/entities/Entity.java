package com.samsung.carnival.sdk.entities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Base of the objects the Carnival server sends. Each subclass has a constructor taking its
 * JSONObject and gives the same fields back from toJSON.
 */
public abstract class Entity {

    public abstract JSONObject toJSON() throws JSONException;

    public static JSONArray convertListToJsonArray(List<? extends Entity> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Entity entity : list) {
            array.put(entity.toJSON());
        }
        return array;
    }
}
