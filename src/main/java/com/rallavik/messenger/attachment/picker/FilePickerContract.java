/*
 * Contract for a file picker that opens the gallery or documents and closes, and is a result
 * callback typed with FileSelectionView.
 */
package com.rallavik.messenger.attachment.picker;

import com.rallavik.messenger.ResultCallback;

public interface FilePickerContract extends ResultCallback<FileSelectionView> {
    public void openGallery();
    public void openDocuments();
    public void closePicker();
}
