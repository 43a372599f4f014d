/*
 * Holds one payment card. The constructor fills the number, alias, id and flag fields from JSON,
 * and balance, currency, country, type and balance date are set later through setters.
 * getBalanceStr joins balance and currency for display, and setIsCredit and the constructor turn
 * string flags into booleans.
 */
package ua.renlalix.liqpay.model;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Card {

    private boolean isCredit;
    private String id;
    private String country;
    private String balance;
    private String canPay;
    private String holded;
    private String currency;
    private String type;
    private boolean defalut;
    private String number;
    private String name;
    private boolean foreign;
    private boolean isNfc;
    private boolean defaultNfc;
    /**
     * Starts false, and the constructor changes it only when "hide_stmns" is present.
     */
    private boolean hiden = false;
    private Date balDate;
    /**
     * Only keys present in the JSON are assigned; flags are true only for the exact string "1", so
     * "true" or "01" reads as false.
     */
    public Card(JSONObject jo) throws JSONException {
        if(jo.has("number"))
            number = jo.getString("number");
        if(jo.has("alias"))
        name = jo.getString("alias");
        if(jo.has("card_id"))
        id = jo.getString("card_id");
        if(jo.has("is_default"))
        defalut = "1".equals(jo.getString("is_default"));
        if(jo.has("is_acc_foreign"))
        foreign = "1".equals(jo.getString("is_acc_foreign"));
        if(jo.has("is_nfc"))
        isNfc = "1".equals(jo.getString("is_nfc"));
        if(jo.has("hide_stmns"))
        hiden = "1".equals(jo.getString("hide_stmns"));
    }

    public boolean isDefaultNfc(){
        return defaultNfc;
    }

    /**
     * Never read from JSON, so it stays false until this setter is called.
     */
    public void setDefaultNfc(boolean defaultNfc){
        this.defaultNfc = defaultNfc;
    }

    public boolean isHiden() {
        return hiden;
    }

    public void setHiden(boolean hiden) {
        this.hiden = hiden;
    }

    /**
     * Expects the pattern year-month-day hours:minutes:seconds.milliseconds. Text that does not
     * match prints a stack trace and leaves the previous date, which is null if it was never set.
     */
    public void setBalDate(String dateString){
        Log.d("tag", "setBalDate");
        try {
            this.balDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).parse(dateString);
            Log.d("tag", balDate.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public Date getBalDate(){
        return balDate;
    }

    public String getNumber() {
        return number;
    }

    public void setBalance(String balance){
        this.balance = balance;
    }
    public void setCurrency(String currency){
        this.currency = currency;
    }

    /**
     * Returns null unless both balance and currency were set; for balance "100.50" and currency
     * "UAH" the result is "100.50 UAH".
     */
    public String getBalanceStr(){
        if(balance!=null&&currency!=null)return balance+" "+currency;
        return null;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isDefalut() {
        return defalut;
    }
    public void setDefalut(boolean defalut) {
        this.defalut = defalut;
    }
    /**
     * Returns the same value as isDefalut.
     */
    public boolean getDefault(){return defalut;}

    public void setCountry(String country) {
        this.country = country;
    }
    public String getCountry() {
        return this.country;
    }

    public void setCanPay(String canPay) {
        this.canPay = canPay;
    }
    public String getCanPay(){return this.canPay;}

    public void setType(String type) {
        this.type = type;
    }
    public String getType() {
        return this.type;
    }

    public boolean isForeign() {
        return foreign;
    }
    public boolean isNfc() {
        return isNfc;
    }

    /**
     * Only the exact string "true" yields true; null, "1" and "TRUE" all yield false.
     */
    public void setIsCredit(String credit) {
        isCredit = "true".equals(credit);
    }
    public boolean getIsCredit() {
        return isCredit;
    }

    public String getCurrency() {
        return currency;
    }

    public void setHolded(String holded) {
        this.holded = holded;
    }
    public String getHolded() {
        return holded;
    }

}
