/*
 * Empty abstract class; it declares no members and adds no behavior.
 */
package com.alnovel.android;

public abstract class AbstractStubB {
}
