/*
 * Declares no fields or methods, so its instances carry no data.
 */
package ua.renlalix.liqpay.model;

public class NfcPaymentCmtResp {

}
