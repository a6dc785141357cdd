/*
 * Turns a list of asset URL strings into a session-replay proto event by copying them into its
 * online-assets message; equality and hash depend only on that list.
 */
package com.solraren.android.sdk

import com.solraren.proto.sessionreplay.v1.SessionRecordingV1
import com.solraren.proto.sessionreplay.v1.event
import com.solraren.proto.sessionreplay.v1.onlineAssets

internal class OnlineAssetsEvent(
    val urls: List<String>,
) : ProtoEvent() {
    override fun toProto(): SessionRecordingV1.Event =
        event {
            onlineAssets =
                onlineAssets {
                    // The qualified label is needed because inside the builder, a bare urls refers
                    // to the proto's own repeated field.
                    for (url in this@OnlineAssetsEvent.urls) {
                        urls.add(url)
                    }
                }
        }

    override fun equals(other: Any?): Boolean = other is OnlineAssetsEvent && urls == other.urls

    override fun hashCode(): Int {
        var result = 1
        result = 31 * result + urls.hashCode()
        return result
    }
}
