package com.soltefen.mobile.event;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A configured custom event (EventRepository): fires when a text matches its trigger rule
 * ("contains" = 1 or "startsWith" = 2) and is labelled as an event or a form validation struggle.
 */
public class RepositoryEvent {

    public static final int CONTAINS_ID = 1;
    public static final int STARTS_WITH_ID = 2;

    public final String name;
    public final String fireRate;
    public final int ruleId;
    public final String value;
    public final int labelId;
    public final AtomicBoolean completed = new AtomicBoolean(false);

    public RepositoryEvent(String name, String fireRate, Integer ruleId, String value, Integer labelId) {
        this.name = name;
        this.fireRate = fireRate;
        this.ruleId = ruleId == null ? 0 : ruleId;
        this.value = value;
        this.labelId = labelId == null ? 0 : labelId;
    }

    public String getName() {
        return name;
    }

    public String getFireRate() {
        return fireRate;
    }

    public int getLabelId() {
        return labelId;
    }

    public int getRuleId() {
        return ruleId;
    }

    public String getValue() {
        return value;
    }

    /** @return whether the text satisfies the trigger rule */
    public boolean matches(String text) {
        if (text == null || value == null) {
            return false;
        }
        switch (ruleId) {
            case CONTAINS_ID:
                return text.contains(value);
            case STARTS_WITH_ID:
                return text.startsWith(value);
            default:
                return false;
        }
    }

    public boolean isCompleted() {
        return completed.get();
    }

    public void markCompleted() {
        completed.set(true);
    }

    public void resetCompletion() {
        completed.set(false);
    }

    @Override
    public String toString() {
        return "RepositoryEvent{name=" + name + ", fireRate=" + fireRate + ", rule=" + ruleId
                + ", value=" + value + ", labelId=" + labelId + ", completed=" + completed.get() + "}";
    }
}
