/*
 * Defines a single-method contract for objects that can be recycled.
 */
package com.elvodex.android.interfaces;

public interface Recyclable {

	public void recycle();
}
