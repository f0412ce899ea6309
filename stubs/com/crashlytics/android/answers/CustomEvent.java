/*
 * Stand-in for an Answers custom event (the analytics service is not here): a name and its
 * text attributes.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {

    public final String name;
    public final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public CustomEvent(String eventName) {
        name = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return name + attributes;
    }
}
