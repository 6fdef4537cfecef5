package com.im.commons;

/**
 * The callback interface: receives a single value through {@link #apply(Object)}.
 */
public interface Callback<T> {

	/**
	 * Receives one delivered value; any result must flow out through side effects.
	 */
	public void apply(T value);

}
