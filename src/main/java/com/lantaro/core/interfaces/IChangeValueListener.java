package com.lantaro.core.interfaces;

/**
 * Interface definition of a callback to be invoked
 * when a myValue is changed; return true if new myValue accepted, and false otherwise.
 */
public interface IChangeValueListener {
    /**
     * Return false to reject the new value; true means it was accepted.
     */
    boolean onChange(Object newValue);
}
