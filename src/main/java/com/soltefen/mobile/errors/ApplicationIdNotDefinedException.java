/*
 * Checked exception whose message places the given text into a fixed "Application id ... not
 * defined" sentence.
 */
package com.soltefen.mobile.errors;


public class ApplicationIdNotDefinedException extends GlassboxBaseException {

    public ApplicationIdNotDefinedException(String message) {
        super(String.format("Application id %s not defined", message));
    }
}
