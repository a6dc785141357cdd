/*
 * A session event recording a WebView event string for one WebView id, compared by value and
 * converted to its protobuf form.
 */
package com.solraren.android.sdk

import com.solraren.proto.sessionreplay.v1.SessionRecordingV1
import com.solraren.proto.sessionreplay.v1.event
import com.solraren.proto.sessionreplay.v1.webviewEvent

internal class WebViewEventData(
    val event: String,
    val webviewId: Long
) : ProtoEvent() {

    override fun equals(other: Any?): Boolean =
        other is WebViewEventData && webviewId == other.webviewId && event == other.event

    /**
     * Uses the same two fields as equals, so equal events always hash equally.
     */
    override fun hashCode(): Int = (event.hashCode() + 31) * 31 + webviewId.hashCode()

    override fun toProto(): SessionRecordingV1.Event {
        return event {
            webviewEvent = webviewEvent {
                // The this@WebViewEventData qualifier is needed because inside the builder,
                // `event` and `webviewId` name the builder's own properties.
                event = this@WebViewEventData.event
                webviewId = this@WebViewEventData.webviewId
            }
        }
    }
}
