package com.lantaro.core.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

public class StringUtils {
	@NonNull
	public static String truncateUtf8(@NonNull String s /* UTF-16 string */, int maxBytes) {
		int b = 0;
		final int len = s.length();
		for (int i = 0; i < len; ) {
			char c = s.charAt(i);

			// number of bytes the char takes in UTF-8
			int skip = 0;
			int more;
			if (c <= 0x007f) {
				more = 1;
			} else if (c <= 0x07ff) {
				more = 2;
			} else if (c <= 0xd7ff) {
				more = 3;
			} else if (c <= 0xdfff) {
				// surrogate area, consume next char as well
				more = 4;
				// A surrogate pair is one 4-byte code point, so both chars are counted and stepped
				// over together.
				skip = 1;
			} else {
				more = 3;
			}

			// Cuts before the char that would overflow. With maxBytes 0 or less the result is the
			// empty string.
			if ((b + more) > maxBytes) {
				return s.substring(0, i);
			}
			b += more;
			i += skip + 1;
		}
		return s; // fits entirely
	}

	public static String convertToString(TypedInput body) {
		byte[] bodyBytes;
		// Works only on TypedByteArray bodies; any other TypedInput throws ClassCastException.
		// Bytes are decoded with the platform default charset.
		bodyBytes = ((TypedByteArray) body).getBytes();
		return new String (bodyBytes);
	}

	/**
	 * Returns == char sequence is not empty
	 *
	 * @param s string
	 * @return not empty
	 */
	public static boolean isNotEmpty(@Nullable CharSequence s) {
		return s != null && !TextUtils.isEmpty(s);
	}

	/**
	 * Returns == char sequence is empty
	 *
	 * @param s string
	 * @return empty
	 */
	public static boolean isEmpty(@Nullable CharSequence s) {
		return s == null || TextUtils.isEmpty(s);
	}
}
