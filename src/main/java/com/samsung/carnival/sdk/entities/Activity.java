package com.samsung.carnival.sdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Carnival activity (quest): its slug names it in the API, its message is shown to the player.
 */
public class Activity extends Entity {
    private final String slug;
    private final String message;

    public Activity(JSONObject json) throws JSONException {
        slug = json.getString("slug");
        message = json.optString("message", null);
    }

    public String getSlug() {
        return slug;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject().put("slug", slug).put("message", message);
    }
}
