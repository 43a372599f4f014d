/*
 * Groups card data in public fields: display name, number, available amount, currency and id as
 * strings, several byte arrays, and natc as a single byte. The constructor's parameter order
 * differs from the field order, so callers must pass track1 ninth and cardNum last.
 */
package ua.renlalix.liqpay.model;

public class StaticData {
    public String cardName;
    public String cardNum;
    public String avail;
    public byte[] punatc;
    public byte[] pcvc3;
    public byte natc;
    public byte[] track2;
    public String currency;
    public String id;
    public byte[] track1;
    
    public StaticData(byte[] punatc, byte[] pcvc3, byte natc, byte[] track2, String avail, String currency, String id, String cardName, byte[] track1, String cardNum) {
        this.punatc = punatc;
        this.pcvc3 = pcvc3;
        this.natc = natc;
        this.track2 = track2;
        this.avail = avail;
        this.currency = currency;
        this.id = id;
        this.cardName = cardName;
        this.track1 = track1;
        this.cardNum = cardNum;
    }
    
}
