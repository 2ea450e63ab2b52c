/*
 * Event source that accepts a Kotlin callback taking an AccountInfo and returning Unit.
 */
package com.rallavik.messenger.events;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.rallavik.messenger.account.AccountInfo;

public interface ChatEventSource {
    void subscribe(Function1<? super AccountInfo, Unit> callback);
}
