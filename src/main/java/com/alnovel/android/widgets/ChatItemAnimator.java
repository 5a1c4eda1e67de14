package com.alnovel.android.widgets;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Animates the rows of the chat and entry lists as they are inserted, removed, moved or changed.
 */
public class ChatItemAnimator extends DefaultItemAnimator {

    public ChatItemAnimator() {
        super();
    }
}
