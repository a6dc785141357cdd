package com.soltefen.mobile.service;

import com.soltefen.mobile.dispatch.DispatchTotals;

/**
 * Something that sends itself to the server through a {@link ConfigRequest}.
 */
public interface Transmittable {

    /** Sends this through the request, adding to the totals; true when the server accepted it. */
    boolean send(ConfigRequest request, DispatchTotals totals);

    /** The kind of payload: 1 with a snapshot, 2 without. */
    int getPayloadKind();
}
