/*
 * Single-method callback that receives one result of type T.
 */
package com.rallavik.messenger;

public interface ResultCallback<T> {

    void onResult(T result);

}
