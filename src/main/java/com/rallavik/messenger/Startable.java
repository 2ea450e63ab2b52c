/*
 * Single-method interface for an object that can be told to start.
 */
package com.rallavik.messenger;

public interface Startable {
    void start();
}
