/*
 * Joins the sized, transmittable and weighable contracts and adds an enable switch.
 */
package com.soltefen.mobile.events;

import com.soltefen.mobile.service.Transmittable;

public interface EventConfig extends SizedEvent, Transmittable, Weighable {
    void setEnabled(boolean enable);
}
