/*
 * Checked base exception that ApplicationIdNotDefinedException and GlassboxErrorCodeException
 * extend.
 */
package com.soltefen.mobile.errors;

public class GlassboxBaseException extends Exception{

    public static final long serialVersionUID = 1L;

    public GlassboxBaseException(){}

    public GlassboxBaseException(String reason){
        super(reason);
    }
}
