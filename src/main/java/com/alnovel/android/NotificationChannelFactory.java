/*
 * Static factory wrapping the NotificationChannel constructor, a class that exists only on API
 * level 26 and higher.
 */
package com.alnovel.android;

import android.app.NotificationChannel;

public abstract class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
