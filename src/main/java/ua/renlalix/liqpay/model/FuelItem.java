/*
 * Reads one fuel entry's numeric id and name from a JSON object, giving 0 and an empty string when
 * a key is missing.
 */
package ua.renlalix.liqpay.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FuelItem {
    private int id;
    private String name;
    
    public FuelItem(JSONObject obj) throws JSONException {
        this.id = obj.optInt("id");
        this.name = obj.optString("name");
    }
    
    public int getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }
}
