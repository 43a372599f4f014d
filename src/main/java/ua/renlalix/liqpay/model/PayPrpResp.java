/*
 * Plain holder of a status flag, reference, confirmation kind and message.
 */
package ua.renlalix.liqpay.model;

public class PayPrpResp {
    public boolean status;
    public String ref;
    public ConfirmType confirmType;
    public String message;
}
