/*
 * Builds a station record from a JSON object, or from the first element when given a JSON array,
 * copying its id, address, column count and a list of FuelItem objects built one per entry of its
 * fuel array. The fields are set once in the constructor and only read afterward.
 */
package ua.renlalix.liqpay.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Azs {
    private String address;

    private String id;

    private int colCount;
    
    ArrayList<FuelItem> fuelItems;
    
    public Azs(Object objExt) throws JSONException {
        JSONObject obj;
        // Any other argument type fails the cast with ClassCastException, and an empty array makes
        // get(0) throw JSONException.
        if(objExt instanceof JSONArray) {
            obj = (JSONObject) ((JSONArray) objExt).get(0);
        } else {
            obj = (JSONObject) objExt;
        }
        
        this.id = obj.optString("id");
        this.address = obj.optString("address");
        
        // Unlike the optional keys, a missing "fuel" array throws, so no station is built.
        JSONArray jsonFuelList = obj.getJSONArray("fuel");
        this.fuelItems = new ArrayList<FuelItem>(jsonFuelList.length());
        
        for(int i=0; i<jsonFuelList.length(); i++) {
            this.fuelItems.add(new FuelItem((JSONObject) jsonFuelList.get(i)));
        }
        
        this.colCount = obj.optInt("col_count");
    }
    
    public String getAddress() {
        return this.address;
    }
    
    public String getId() {
        return this.id;
    }
    
    public int getColCount() {
        return this.colCount;
    }
    
    public ArrayList<FuelItem> getFuelTypes() {
        return this.fuelItems;
    }
}
