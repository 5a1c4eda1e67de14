/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.alnovel.android.Fragment;

public abstract class BaseFragment {}
