/*
 * Copies nine string fields of a message from a JSON object and exposes each through a getter.
 * Construction never throws, because any failure is printed and swallowed.
 */
package ua.renlalix.liqpay.model;

import org.json.JSONObject;

public class GMessage {
    
    private String to;
    private String id;
    private String ccy;
    private String amt;
    private String status;
    private String card;
    private String from;
    private String type;
    private String comment;
    
    
    public GMessage(JSONObject extras) {
        
        // The keys are read in this order, and getString throws on a missing key, so reading stops
        // at the first absent one. If "status" is missing, status, card, from, type and comment
        // stay null, while the earlier fields keep their values.
        try {

            to = extras.getString("to");
            id = extras.getString("id");
            ccy = extras.getString("ccy");
            amt = extras.getString("amt");
            status = extras.getString("status");
            card = extras.getString("card");
            from = extras.getString("from");
            type = extras.getString("type");
            comment = extras.getString("comment");
            
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        
    }
    
    public String getTo() {
        return this.to;
    }
    
    public String getId() {
        return this.id;
    }
    
    public String getCcy() {
        return this.ccy;
    }

    public String getAmt() {
        return this.amt;
    }
    
    public String getStatus() {
        return this.status;
    }
    
    public String getCard() {
        return this.card;
    }

    public String getFrom() {
        return this.from;
    }

    public String getType() {
        return this.type;
    }

    public String getComment() {
        return this.comment;
    }
    
}
