package com.dradevan.p2p.common;

/**
 * Wrapper of value objects to allow additional saving and information of the value. A wrapper also allows to use
 * final values within lambda/callbacks to change the values.
 *
 * @param <T> Type of the wrapped value
 */
public class Wrapper<T> {

    // Variables

    /** Wrapped value */
    public T value = null;

    // Constructors

    public Wrapper() {}

    /**
     * A null argument leaves the wrapper empty.
     */
    public Wrapper(T value) {
        this.value = value;
    }

    // Methods

    /**
     * Checks whether the wrapper has no value
     *
     * @return Boolean: Whether the value is empty
     */
    public boolean isEmpty() {
        // Emptiness means only a null value; the field is public, so this can change between
        // calls.
        return value == null;
    }

    /**
     * Checks whether the wrapper has a value
     *
     * @return Boolean: Whether the wrapper has a value
     */
    public boolean hasValue() {
        return value != null;
    }

    /**
     * Checks whether the value is not null and has the given value
     *
     * @param o Other value to compare
     *
     * @return Boolean: Whether the wrapped value has the same value
     */
    public boolean valueEquals(Object o) {
        // An empty wrapper matches nothing, not even null; otherwise the wrapped value's equals
        // decides.
        return this.value != null && this.value.equals(o);
    }

}
