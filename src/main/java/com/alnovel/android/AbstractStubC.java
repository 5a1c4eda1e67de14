/*
 * Declares an empty abstract class that carries no state or methods.
 */
package com.alnovel.android;

public abstract class AbstractStubC {
}
