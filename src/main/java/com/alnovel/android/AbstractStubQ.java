/*
 * Empty abstract class; it has no fields, constructors or methods.
 */
package com.alnovel.android;

public abstract class AbstractStubQ {
}
