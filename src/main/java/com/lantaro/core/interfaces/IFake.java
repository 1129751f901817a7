package com.lantaro.core.interfaces;

/**
 * Полу-фейковый, полу-заглушечный interface.
 */
public interface IFake {
	/**
	 * Lets callers tell a placeholder implementation from a real one.
	 */
	boolean isFake();
}
