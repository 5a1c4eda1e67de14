/*
 * Empty abstract class with no members of its own to pass on.
 */
package com.alnovel.android;

public abstract class AbstractStubD {
}
