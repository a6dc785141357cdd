package com.soltefen.mobile.hybrid;

import android.graphics.Point;

import com.soltefen.mobile.event.ActionType;
import com.soltefen.mobile.session.StringBuilders;

/**
 * A DOM event deserialized from a JSON string.
 */
public class DomEvent {

	public final String className;
	public final ActionType action;
	public final String identifier, input, beaconValue, visualName, url;
	public final Point startPoint,endPoint,documentSize;
	public final long timestamp;
	public final boolean sensitive;

	public DomEvent(String className, ActionType action, String identifier, String visualName, String input, long timestamp, String beaconValue, Point documentSize, String url, boolean sensitive) {
		this(className, action, identifier, visualName, input, timestamp, beaconValue, documentSize, url, sensitive, null, null);
	}

	public DomEvent(String className, ActionType action, String identifier, String visualName, String input, long timestamp, String beaconValue, Point documentSize, String url, boolean sensitive, Point startPoint, Point endPoint) {
		this.className = className;
		this.action = action;
		this.identifier = identifier;
		this.input = input;
		this.timestamp = timestamp;
		this.beaconValue = beaconValue;
		this.visualName = visualName;
		this.documentSize = documentSize;
		this.url = url;
		this.sensitive = sensitive;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	public ActionType getAction() {
		return action;
	}

	public String getBeaconValue() {
		return beaconValue;
	}


	public String getClassName() {
		return className;
	}

	public Point getDocumentSize() {
		return documentSize;
	}

	public Point getEndPoint() {
		return endPoint;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getInput() {
		return input;
	}

	public Point getStartPoint() {
		return startPoint;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getUrl() {
		return url;
	}

	public String getVisualName() {
		return visualName;
	}

	public boolean isSensitive() {
		return sensitive;
	}

	@Override
	public String toString() {
		return StringBuilders.create("DomEvent{className='").append(className).append('\'')
				.append(", action='").append(action).append('\'')
				.append(", identifier='").append(identifier).append('\'')
				.append(", input='").append(input).append('\'').append('}').toString();
	}
}
