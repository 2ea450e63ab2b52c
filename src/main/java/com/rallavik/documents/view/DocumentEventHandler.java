/*
 * Declares fourteen callbacks that are generic in the payload type Any. Message, warning and error
 * each arrive either as an int level with text or as an Any payload. Eight document events, from
 * page through reset, each take a level and text.
 */
package com.rallavik.documents.view;

public interface DocumentEventHandler<Any> {

    void showMessage(int level, String message);

    void showPayload(Any message);

    void showWarning(int level, String warning);

    void showWarningPayload(Any message);

    void showError(int level, String error);

    void showErrorPayload(Any message);

    void onPageEvent(int level, String message);

    void onSectionEvent(int level, String message);

    void onLayoutEvent(int level, String layoutMessage);

    void onRenderEvent(int level, String renderMessage);

    void onSaveEvent(int level, String saveMessage);

    void onLoadEvent(int level, String loadMessage);

    void onCloseEvent(int level, String message);

    void onResetEvent(int level, String message);

}
