/*
 * Parses an invoice from a JSON string. Comment is optional and every other key is required.
 * getCccyItem maps the currency code to a fixed position index.
 */
package ua.renlalix.liqpay.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Invoice {
    
    private String id;
    private String type;
    private String ccy;
    private String comment;
    private String card;
    private String toPhone;

	private double amt;
    
    public Invoice(String message) throws JSONException {
        
        JSONObject jo = new JSONObject(message);
        
        type = jo.getString("type");
        amt = jo.getDouble("amt");
        ccy = jo.getString("ccy");
        // optString gives "" for a missing comment, while each of the other keys throws
        // JSONException when absent, so no Invoice is created.
        comment = jo.optString("comment");
        card = jo.getString("card");
        id = jo.getString("id");
        toPhone = jo.getString("to");
        
    }
    
    public String getId() {
        return id;
    }
    
    public String getType() {
        return type;
    }
    
    public double getAmt() {
        return amt;
    }
    
    public String getCcy() {
        return ccy;
    }
    
    public String getComment() {
        return comment;
    }
    
    public String getCard() {
        return card;
    }

    public String getToPhone() {
        return toPhone;
    }
    
    /**
     * Checks each code in turn: "UAH" gives 0, "USD" 1, "EUR" 2 and "RUB" 3. Any other code, or
     * null, keeps the starting 0, so "GBP" also returns 0.
     */
    public int getCccyItem() {
        
        int i = 0;
        i = "UAH".equals(ccy)?0:i;
        i = "USD".equals(ccy)?1:i;
        i = "EUR".equals(ccy)?2:i;
        i = "RUB".equals(ccy)?3:i;
        
        return i;
        
    }
    
}
