/*
 * View contract for a contact photo: picker and progress visibility, setting or clearing a Bitmap,
 * and enabling the photo.
 */
package com.rallavik.messenger.contacts.photo;

import android.graphics.Bitmap;

public interface PhotoView {

  void showPhotoPicker();

  void hidePhotoPicker();

  void clearPhoto();

  /**
   * @param photo the photo to show.
   */
  void setPhoto(Bitmap photo);

  void setPhotoEnabled(boolean enabled);

  void hidePhotoProgress();

  void showPhotoProgress();
}
