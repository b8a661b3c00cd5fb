/*
 * Immutable pair of a notification name and an optional object; the center matches observers on
 * the name and, when an observer gave a sender, compares that sender to the object by identity.
 */
package com.telvator.bfglib;

/**
 * A named message with an optional object, delivered by NSNotificationCenter.
 */
public class NSNotification {
    private final String mName;
    private final Object mObject;

    private NSNotification(String name, Object object) {
        mName = name;
        mObject = object;
    }

    public static NSNotification notificationWithName(String name, Object object) {
        return new NSNotification(name, object);
    }

    public String getName() {
        return mName;
    }

    public Object getObject() {
        return mObject;
    }
}
