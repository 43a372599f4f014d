/*
 * Turns JSON into operation entries. parse keeps the payments whose card matches a given id, and
 * the merge method returns entries built from invoices ahead of the given payments. Payments and
 * invoices use different status keys and date formats, and the constructor flag picks which ones
 * apply.
 */
package ua.renlalix.liqpay.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Operation {
    private String amount;
    private String currency;
    private String sender;
    private String sender_type;
    private String receiver_type;
    private String receiver;
    private Date date;
    private String status;
    /**
     * Invoice dates use year-month-day with colon-separated time, while payment dates use
     * day.month.year with dot-separated time.
     */
    private SimpleDateFormat insdfInv = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat insdf = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss");
    private SimpleDateFormat outsdf = new SimpleDateFormat("HH:mm dd.MM.yy");
    
    public Operation(JSONObject jo, boolean isInvoice) throws JSONException {
        amount = jo.has("amt")?jo.getString("amt"):"";
        currency = jo.has("ccy")?jo.getString("ccy"):"";
        receiver = jo.has("to")?jo.getString("to"):"";
        
        if(!isInvoice){
            // A missing "st" leaves the status empty, whereas invoices below default to "e".
            status = jo.has("st")?jo.getString("st"):"";
            try {
                // A missing "date" throws JSONException out of the constructor, since only
                // ParseException is caught here; text that cannot be parsed falls back to the
                // current time.
                date = insdf.parse(jo.getString("date"));
            } catch (ParseException e) {
                date = new Date();
                e.printStackTrace();
            }
        }else {
            
            status = jo.has("status")?jo.getString("status"):"e";
            
            try {
                // A missing "created_at" passes an empty string, which fails to parse and falls
                // back to the current time, like any other error here.
                date = insdfInv.parse(jo.has("created_at")?jo.getString("created_at"):""); 
            } catch (Exception e) { 
                date = new Date();
                e.printStackTrace(); 
            }
            
        }
        
    }

    public static Operation[] parse(String str, String cardId) throws JSONException{
        ArrayList<Operation> rez = new ArrayList<>();
        JSONObject resp = new JSONObject (str);
        JSONArray arr = resp.getJSONArray("payments");
        for (int i = 0; i<arr.length(); i++){
            JSONObject jo = arr.getJSONObject(i);
            // Entries without "card" are skipped, and a null cardId matches nothing.
            if(jo.has("card") && jo.getString("card").equals(cardId))
                rez.add(new Operation(jo, false));
        }

        Operation[] oo = new Operation[rez.size()];

        return rez.toArray(oo);
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getSender() {
        return sender;
    }

    public String getSender_type() {
        return sender_type;
    }

    public String getReceiver_type() {
        return receiver_type;
    }

    public String getReceiver() {
        return receiver;
    }

    /**
     * Formats as hours:minutes day.month.two-digit-year.
     */
    public String getTimestamp(){
        return outsdf.format(this.date);
    }

    public Date getDate(){
        return this.date;
    }

    public String getStatus(){ return status; }

    public static Operation[] mergeWithInvoicesAndReturnOperations(Operation[] respOperation, String str) throws JSONException {

        ArrayList<Operation> rez = new ArrayList<>();
        JSONObject resp = new JSONObject (str);
        JSONArray arr = resp.getJSONArray("invoices");
        for (int i = 0; i<arr.length(); i++){
            JSONObject jo = arr.getJSONObject(i);
            rez.add(new Operation(jo, true));
        }

        // oo is sized for the invoices alone. Once the payments are added it is too small, so
        // toArray allocates a new array holding the invoices first, then the payments in their
        // given order.
        Operation[] oo = new Operation[rez.size()];

        Collections.addAll(rez, respOperation);

        return rez.toArray(oo);
    }
}
