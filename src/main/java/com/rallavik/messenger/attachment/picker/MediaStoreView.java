/*
 * View that runs a media query for a URI and column projection, returning a Cursor, shows text
 * messages, can be released, and is a result callback over ActivityResultView.
 */
package com.rallavik.messenger.attachment.picker;

import android.database.Cursor;
import android.net.Uri;

import com.rallavik.messenger.ResultCallback;

public interface MediaStoreView extends ResultCallback<ActivityResultView> {
    Cursor queryMedia(Uri uri, String [] projection);
    void showMessage(String msg);
    void release();
}
