package com.soltefen.mobile.window;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The positions of the pointers of a touch at one moment (first pointer first), in screen pixels.
 */
public class EventCoordinates {

    public final long time;
    public final List<Point> points;

    public EventCoordinates(long time, List<Point> points) {
        this.time = time;
        this.points = new ArrayList<>(points);
    }

    public EventCoordinates(long time, int x, int y) {
        this(time, Collections.singletonList(new Point(x, y)));
    }

    public long getTime() {
        return time;
    }

    /** @return the first pointer's position (not a copy), or null */
    public Point getPosition() {
        return points.isEmpty() ? null : points.get(0);
    }

    public float getX() {
        return points.isEmpty() ? 0 : points.get(0).x;
    }

    public float getY() {
        return points.isEmpty() ? 0 : points.get(0).y;
    }

    public int size() {
        return points.size();
    }

    public Point get(int index) {
        return points.get(index);
    }

    /** Moves every point by (dx, dy). */
    public void offset(int dx, int dy) {
        for (Point p : points) {
            p.offset(dx, dy);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventCoordinates)) {
            return false;
        }
        EventCoordinates that = (EventCoordinates) o;
        return time == that.time && points.equals(that.points);
    }

    @Override
    public int hashCode() {
        return 31 * Long.valueOf(time).hashCode() + points.hashCode();
    }

    @Override
    public String toString() {
        return "EventCoordinates{" + time + ", " + points + '}';
    }
}
