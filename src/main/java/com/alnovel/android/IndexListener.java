/*
 * Callback interface that receives the index a listener should act on.
 */
package com.alnovel.android;

public interface IndexListener {
    void onIndexSelected(int currentIndex);
}
