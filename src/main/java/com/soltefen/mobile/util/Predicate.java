/*
 * A one-method boolean condition tested against a value of type T.
 */
package com.soltefen.mobile.util;

public interface Predicate<T> {

    boolean test(T t);

}
