/*
 * Declares a startable view that takes an activity result as request code, result code and the
 * returned Intent.
 */
package com.rallavik.messenger.attachment.picker;

import android.content.Intent;

import com.rallavik.messenger.Startable;

public interface ActivityResultView extends Startable {
    public void onActivityResult(int requestCode, int resultCode, Intent data);
}
