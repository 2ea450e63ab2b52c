/*
 * Startable view told of a chosen file by its MIME type and the string ph.
 */
package com.rallavik.messenger.attachment.picker;

import com.rallavik.messenger.Startable;

public interface FileSelectionView extends Startable {
    public void onFileChosen(String mimeType, String ph);
}
