/*
 * Exception carrying a separate code and message, either given directly or split from text shaped
 * like "CODE: message".
 */
package ua.renlalix.liqpay.model;

public class LiqpayException extends Exception {
    public static String CODE_NOT_AUTH = "CODE104";
    public static String CODE_UNDEF = "000";
    public static String CODE_NOT_LINKED = "CODE002";

    private String code;
    private String message;

    public LiqpayException(String text) {
        super(text);
        
        // expected form is "CODE: message"
        String parts[] = text.split(":");
        // Text with no colon gets code "000" and the whole text as its message. For "CODE104: not
        // authorized" the code is "CODE104" and the message is "not authorized", and any text
        // after a second colon is dropped.
        if(parts.length<2) {
            code = CODE_UNDEF;
            message = text;
        } else {
            code = parts[0];
            message = parts[1].trim();
        }
    }

    public LiqpayException(String code, String message) {
        super(code+": "+message);
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
