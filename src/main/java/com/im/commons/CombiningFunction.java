package com.im.commons;

/**
 * A function used to combine two elements, generally an intermediate result and a new value.
 */
public interface CombiningFunction<VAL, ACCU> {

	/**
	 * Returns the new accumulator built from the previous one and the next element.
	 */
	public ACCU apply(ACCU previous, VAL next);

}
