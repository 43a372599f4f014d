/*
 * Lists confirmation kinds. getType maps the lowercase strings "pass", "none" and "cvv", and turns
 * anything else, including null, into UNDEF.
 */
package ua.renlalix.liqpay.model;

public enum ConfirmType {
    PASS,
    NONE,
    UNDEF,
    CVV;
    
    public static ConfirmType getType(String confirm) {
        return "pass".equals(confirm)?PASS
             :"none".equals(confirm)?NONE
             :"cvv".equals(confirm)?CVV
             :UNDEF;
    }
}
