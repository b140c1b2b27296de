/*
 * Reads a prize object from server JSON and writes the same fields back with toJSON.
 * virtual_prize_id and award_date are required: a missing key throws JSONException from getString,
 * and a date that does not match the pattern is rethrown as JSONException as well, so callers
 * catch one exception type. name, description and message fall back to null when absent.
 */
package com.samsung.carnival.sdk.entities;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A prize won in Carnival and not yet delivered in the game. award_date is UTC in ISO 8601, e.g.
 * "2026-12-17T10:00:00Z".
 */
public class UnclaimedVirtualPrize extends Entity {
    private final String virtual_prize_id;
    private final String name;
    private final String description;
    private final String message;
    private final Date award_date;

    public UnclaimedVirtualPrize(JSONObject json) throws JSONException {
        virtual_prize_id = json.getString("virtual_prize_id");
        name = json.optString("name", null);
        description = json.optString("description", null);
        message = json.optString("message", null);
        try {
            // The 'Z' is matched as a literal letter, not as a zone, so a value with an offset
            // such as +01:00 fails to parse; the time is read as UTC only because of the zone set
            // in dateFormat.
            award_date = dateFormat().parse(json.getString("award_date"));
        } catch (ParseException e) {
            throw new JSONException("Invalid award_date: " + e.getMessage());
        }
    }

    /**
     * A new formatter on each call, since SimpleDateFormat keeps mutable state and one shared
     * instance would race across threads.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public String getId() {
        return virtual_prize_id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getMessage() {
        return message;
    }

    public Date getAwardDate() {
        return award_date;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("virtual_prize_id", virtual_prize_id)
                .put("name", name)
                .put("description", description)
                .put("message", message)
                .put("award_date", dateFormat().format(award_date));
    }
}
