/*
 * Declares an empty abstract class with no state and no behavior.
 */
package com.alnovel.android;

public abstract class AbstractStubP {
}
