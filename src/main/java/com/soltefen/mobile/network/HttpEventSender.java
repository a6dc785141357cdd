package com.soltefen.mobile.network;

import com.soltefen.mobile.config.ConfigNode;

/**
 * The capture and masking rules ({@link HttpFilterConfig}) of a part that turns captured HTTP exchanges into events,
 * loaded from the configuration it starts with.
 */
public class HttpEventSender extends HttpFilterConfig {

    public HttpEventSender(ConfigNode config) {
        load(config);
    }
}
