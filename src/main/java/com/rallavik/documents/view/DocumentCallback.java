/*
 * Declares six callbacks that take no arguments and return nothing, so no data travels through
 * them.
 */
package com.rallavik.documents.view;

public interface DocumentCallback {

    void onFirstEvent();

    void onSecondaryEvent();

    void onFinalEvent();

    void onGeneralEvent();

    void onIdleEvent();

    void onPrimaryUpdate();

}
