/*
 * Unchecked exception carrying a message; WindowHookManager throws it when a popup has no content
 * view.
 */
package com.soltefen.mobile.hooks;

public class HookException extends RuntimeException {

    public HookException(String reason) {
        super(reason);
    }
}
