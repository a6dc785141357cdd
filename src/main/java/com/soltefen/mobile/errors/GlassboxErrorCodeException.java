/*
 * Checked exception that carries an integer error code beside its message. CODE_0 to CODE_9 stand
 * for the values 0 to 9, but the constructor accepts any int.
 */
package com.soltefen.mobile.errors;


public class GlassboxErrorCodeException extends GlassboxBaseException {

    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;

    /**
     * The code is fixed at construction and read back through getErrorCode.
     */
    public final int errorCode;

    public GlassboxErrorCodeException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
