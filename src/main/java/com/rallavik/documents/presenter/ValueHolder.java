/*
 * Holds one value of type T; setValue replaces it, getValue reads it, and clear resets it to null.
 */
package com.rallavik.documents.presenter;

public abstract class ValueHolder<T> {

    private T value;

    public final void setValue(T value) {
        this.value = value;
    }

    public final T getValue() {
        return value;
    }

    public final void clear() {
        this.value = null;
    }
}
