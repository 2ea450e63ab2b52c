/*
 * Receives a result as a message, a coded message, or a request/response pair.
 */
package com.rallavik.messenger.network;

public interface ResultCallback {

  void onMessageResult(String message);
  void onCodeResult(int code, String message);

  void onPairResult(String request, String response);
}
