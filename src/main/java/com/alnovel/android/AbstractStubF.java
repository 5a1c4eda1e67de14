/*
 * Empty abstract class that holds no fields and defines no methods.
 */
package com.alnovel.android;

public abstract class AbstractStubF {
}
