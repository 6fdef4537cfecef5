package com.im.commons;

import com.google.common.base.Function;

/**
 * Simple functional utility methods.
 */
public final class Functional {

	/** Utility class */
	private Functional() {
	}

	/**
	 * Left fold like {@link #foldl(CombiningFunction, Object, Iterable)}, but skipping <code>null</code> elements.
	 */
	public static <VAL, ACCU> ACCU foldlNull(final CombiningFunction<VAL, ACCU> f, ACCU z, final Iterable<VAL> xs) {
		ACCU p = z;
		if (xs != null)
			for (VAL x : xs) {
				// Null elements are skipped, so f never receives a null value.
				if (x == null)
					continue;

				p = f.apply(p, x);
			}
		return p;
	}

	/**
	 * A null iterable returns z unchanged; null elements are passed to f as they are.
	 */
	public static <VAL, ACCU> ACCU foldl(final CombiningFunction<VAL, ACCU> f, ACCU z, final Iterable<? extends VAL> xs) {
		ACCU p = z;
		if (xs != null)
			for (VAL x : xs) {
				p = f.apply(p, x);
			}
		return p;
	}

	/**
	 * The returned function ignores its argument and returns the same captured value on every
	 * call.
	 */
	public static <F, T> Function<F, T> constant(final T value) {
		return new Function<F, T>() {
			public T apply(F ignore) {
				return value;
			}
		};
	}

}
