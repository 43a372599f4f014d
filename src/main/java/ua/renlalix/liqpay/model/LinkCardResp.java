/*
 * Plain holder for a card-link result: link id, confirmation kind and a flag.
 */
package ua.renlalix.liqpay.model;

public class LinkCardResp {
   public String linkId;
   public ConfirmType confirmType;
   public boolean isPb;
   
}
