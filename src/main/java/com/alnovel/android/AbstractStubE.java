/*
 * Declares an empty abstract class; subclasses inherit nothing beyond Object.
 */
package com.alnovel.android;

public abstract class AbstractStubE {
}
