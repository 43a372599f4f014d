/*
 * Plain holder of public fields: a status flag, confirmation kind, id, amount, fee and message.
 */
package ua.renlalix.liqpay.model;

public class MerchantPrpResp {
    public boolean status;
    public ConfirmType confirmType;
    public String id;
    public String amount;
    public String fee;
    public String message;
}
