/*
 * Listener that receives the grant results of a permission request as an int array.
 */
package com.rallavik.messenger.attachment.picker;

public interface PermissionResultListener {
    void onPermissionResult(int[] grantResults);
}
