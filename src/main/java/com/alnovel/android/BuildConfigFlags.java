/*
 * Holds one static debug flag; StartingActivity skips its network checks when it is true.
 */
package com.alnovel.android;

public abstract class BuildConfigFlags {
    public static final Boolean debugMode = Boolean.FALSE;

}
