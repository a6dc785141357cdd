/*
 * Contract for checking a permission's grant state and for asking for it.
 */
package com.soltefen.mobile.viewelement;

public interface PermissionHandler {

    boolean requestPermission(String permission);

    boolean hasPermission(String permission);
}
