package com.telvator.bfglib;

import android.os.Handler;
import android.os.Looper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers notifications on the main thread by calling each observer's public method of the
 * registered name, which takes the NSNotification.
 */
public class NSNotificationCenter {
    private static final String TAG = "NSNotificationCenter";
    private static NSNotificationCenter sDefaultCenter;

    private final List<Observation> mObservations = new CopyOnWriteArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static class Observation {
        final Object observer;
        final Method method;
        final String name;
        final Object sender;

        Observation(Object observer, Method method, String name, Object sender) {
            this.observer = observer;
            this.method = method;
            this.name = name;
            this.sender = sender;
        }
    }

    /**
     * @return the center, or null until the SDK has started
     */
    public static NSNotificationCenter defaultCenter() {
        return sDefaultCenter;
    }

    static synchronized void initializeDefaultCenter() {
        if (sDefaultCenter == null) {
            sDefaultCenter = new NSNotificationCenter();
        }
    }

    public static void AddObserver(Object observer, String methodName, String name, Object sender) {
        defaultCenter().addObserver(observer, methodName, name, sender);
    }

    /**
     * Registers observer.methodName(NSNotification) for notifications of that name, from that
     * sender only when the sender is not null. A repeated registration is ignored.
     */
    public synchronized void addObserver(Object observer, String methodName, String name, Object sender) {
        Method method;
        try {
            method = observer.getClass().getMethod(methodName, NSNotification.class);
        } catch (NoSuchMethodException e) {
            bfgLog.e(TAG, "Observer has no public method " + methodName + "(NSNotification)");
            return;
        }
        for (Observation o : mObservations) {
            if (o.observer == observer && o.method.equals(method) && o.name.equals(name) && o.sender == sender) {
                return;
            }
        }
        mObservations.add(new Observation(observer, method, name, sender));
    }

    public synchronized void removeObserver(Object observer) {
        for (Observation o : mObservations) {
            if (o.observer == observer) {
                mObservations.remove(o);
            }
        }
    }

    /**
     * Delivers the notification on the main thread after the delay. An observer removed before
     * its turn, also by an earlier observer of the same notification, is not called.
     */
    public void postNotification(final NSNotification notification, int delayMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<Observation> matching = new ArrayList<>();
                for (Observation o : mObservations) {
                    if (o.name.equals(notification.getName()) && (o.sender == null || o.sender == notification.getObject())) {
                        matching.add(o);
                    }
                }
                for (Observation o : matching) {
                    if (!mObservations.contains(o)) {
                        continue;
                    }
                    try {
                        o.method.invoke(o.observer, notification);
                    } catch (Exception e) {
                        bfgLog.e(TAG, "Observer of " + notification.getName() + " failed", e);
                    }
                }
            }
        }, delayMs);
    }
}
