/*
 * Preview view that shows media as image bytes, file bytes with a name, or a Bitmap, and reports
 * download progress, a second progress value, loading errors and closing.
 */
package com.rallavik.messenger.chat.view;

import android.graphics.Bitmap;

public interface MediaPreviewView {

    void showImageBytes(byte[] imageData);

    void showFileBytes(byte[] fileData, String fileName);

    void showBitmap(Bitmap bitmap);

    void showDownloadProgress(String progress, int progressImage);

    void close();

    void setProgress2(int progress2);

    void showLoadingError();
}
