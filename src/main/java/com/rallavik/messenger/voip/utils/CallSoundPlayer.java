/*
 * Final class with no members; it declares nothing and cannot be subclassed.
 */
package com.rallavik.messenger.voip.utils;

public final class CallSoundPlayer {
}
