/*
 * Holds one bonus entry (slot index, name, count) and turns it into a JSON object with the keys
 * index, name and count. toJsonArray converts a list of entries into a JSON array in list order.
 */
package net.dalrivik.portal.model;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BonusItem {
    private int index;
    private String name;
    private int count;

    public BonusItem(int index, String name, int count) {
        this.index = index;
        this.name = name;
        this.count = count;
    }

    public static JSONArray toJsonArray(List<BonusItem> items) {
        JSONArray jsonArray = new JSONArray();
        for (BonusItem item : items) {
            jsonArray.put(item.toJson());
        }
        return jsonArray;
    }

    /**
     * A JSONException from any put is caught and dropped, so an object is always returned, missing
     * whatever put failed.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("index", index);
            object.put("name", name);
            object.put("count", count);
        } catch (JSONException e) {}
        return object;
    }
}
