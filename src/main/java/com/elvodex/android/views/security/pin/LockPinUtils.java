/*
 * Converts between decimal strings and Pin objects: parsing builds a Pin exactly as long as the
 * string and adds each character's base-10 value in order, and printing joins the stored values
 * back into one string.
 */
package com.elvodex.android.views.security.pin;

import android.support.annotation.Nullable;

public class LockPinUtils
{
	@Nullable
	public static Pin stringToPin(String string)
	{
		final int len = string.length();

		Pin pin = new Pin(len);
		try
		{
			for (int i = 0; i < len; i++)
			{
				pin.add(Character.digit(string.charAt(i), 10));
			}
		}
		catch (Exception e)
		{
			return null;
		}

		return pin.isFull() ? pin : null;
	}

	@SuppressWarnings({"ConstantConditions", "Range"})
	public static String pinToString(@Nullable Pin pin)
	{
		if (pin == null)
			return "";

		final StringBuilder sb = new StringBuilder();

		for (int i = 0, len = pin.size(); i < len; i++)
		{
			// Values are appended with no separator, so a pin holding 1, 2, 3, 4 prints as "1234".
			sb.append(pin.get(i));
		}

		return sb.toString();
	}
}
