/*
 * View driven through voice recording: it toggles the record, send and recording controls, the
 * cancel hint, lock state and timer, hides the keyboard, reports errors and sends recorded audio
 * as bytes.
 */
package com.rallavik.messenger.chat.view;

public interface VoiceRecordView {

    void showRecordButton();

    void showCancelHint();

    void sendAudio(byte[] audio);

    void showRecording();

    void hideRecording();

    void showSendButton();

    void hideSendButton();

    void resetTimer();

    void setLocked(boolean isLocked);

    void hideKeyboard();

    void showError();

    void dismissDialog();

    void startTimer();

}
