package com.soltefen.mobile.errors;

/** The remote server could not be trusted (its certificate failed the check). */
public class SecurityBreachException extends RuntimeException {

    public SecurityBreachException(String reason) {
        super(reason);
    }
}
