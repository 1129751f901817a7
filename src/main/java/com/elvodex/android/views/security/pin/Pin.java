/*
 * Holds a fixed-length row of digits filled left to right, with a cursor counting how many have
 * been entered. add, remove and clear change the row and then tell each registered callback the
 * pin and whether it is full. Equality and hashing compare the whole array, including slots past
 * the cursor, so two pins match only if their unused slots agree too.
 */
package com.elvodex.android.views.security.pin;

import android.support.annotation.NonNull;

import com.lantaro.core.interfaces.ISubscriptable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Pin implements ISubscriptable<Pin.Callback>
{

	public static interface Callback
	{

		void onPinChanged(@NonNull Pin pin, boolean full);
	}

	@NonNull
	private final int[] mPin;
	/**
	 * Number of digits entered and index of the next free slot; add and remove keep it between 0
	 * and the array length.
	 */
	private int mPosition;

	@NonNull
	private final List<Callback> mCallbacks = new ArrayList<>(2);

	public Pin(int size)
	{
		mPin = new int[size];
		mPosition = 0;
	}

	@Override
	public void registerListener(@NonNull Callback listener)
	{
		mCallbacks.add(listener);
	}

	@Override
	public void unregisterListener(@NonNull Callback listener)
	{
		mCallbacks.remove(listener);
	}

	private void notifyPinChanged()
	{
		for (Callback callback : mCallbacks)
		{
			callback.onPinChanged(this, isFull());
		}
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder(279, 351)
				.append(mPin)
				.toHashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other == this) return true;
		if (!(other instanceof Pin)) return false;

		final Pin pin = (Pin) other;

		return new EqualsBuilder()
				.append(mPin, pin.mPin)
				.isEquals();
	}

	@Override
	public String toString()
	{
		return "Pin [pin=" + Arrays.toString(mPin) + "]";
	}

	public void add(int digit)
	{
		// Adds to a full pin are dropped without notifying anyone.
		if (isFull())
			return;

		mPin[mPosition++] = digit;
		notifyPinChanged();
	}

	public void remove()
	{
		if (isEmpty())
			return;

		// A removed slot is reset to -1. A new pin holds 0 in unused slots until clear fills them
		// with -1, which equals and hashCode can see.
		mPin[--mPosition] = -1;
		notifyPinChanged();
	}

	public void clear()
	{
		Arrays.fill(mPin, -1);
		mPosition = 0;
		notifyPinChanged();
	}

	public int size()
	{
		return mPin.length;
	}

	public int position()
	{
		return mPosition;
	}

	public int get(int position)
	{
		return mPin[position];
	}

	public String get()
	{
		// Prints every slot, e.g. "[1, 2, -1, -1]" for two digits entered after a clear.
		return Arrays.toString(mPin);
	}

	/**
	 * Checks, if pin contents are full.
	 *
	 * @return {@code true}, if all digits have been entered,
	 * {@code false} otherwise.
	 */
	public boolean isFull()
	{
		return mPosition == mPin.length;
	}

	public boolean isEmpty()
	{
		return mPosition == 0;
	}
}
