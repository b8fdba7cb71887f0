/*
 * Wraps one JSON object so it can be held as a typed element of a list and its ArrayAdapter.
 */
package de.drabero.kep;

import org.json.JSONObject;

public class Items {

    private JSONObject Item;

    public Items(JSONObject Item) {
        this.Item = Item;
    }

    public JSONObject getItem() {
        return Item;
    }

    public void setItem(JSONObject item) {
        Item = item;
    }
}
