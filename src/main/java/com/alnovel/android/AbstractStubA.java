/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package com.alnovel.android;

public abstract class AbstractStubA {
}
