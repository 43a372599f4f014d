/*
 * Plain holder of three public strings: confirmation type, id and fee, with the type kept as text
 * rather than ConfirmType.
 */
package ua.renlalix.liqpay.model;

public class NfcSetRuCardResp {
    public String confirmType;
    public String id;
    public String fee;
}
