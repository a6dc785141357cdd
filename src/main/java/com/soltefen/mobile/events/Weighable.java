/*
 * Exposes an integer weight that BatchSizePolicy sums against its byte limit.
 */
package com.soltefen.mobile.events;

public interface Weighable {
    int getWeight();
}
