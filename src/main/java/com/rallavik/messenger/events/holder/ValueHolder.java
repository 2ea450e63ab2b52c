/*
 * Generic holder for one value, possibly null, set at construction and never reassigned, read
 * through getValue.
 */
package com.rallavik.messenger.events.holder;

public class ValueHolder<T> {
    private final T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public final T getValue() {
        return this.value;
    }
}
