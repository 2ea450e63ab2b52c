/*
 * Abstract presenter built on BasePresenter over a PermissionResultListener; subclasses must
 * supply loadFiles.
 */
package com.rallavik.messenger.attachment.picker;

import com.rallavik.messenger.presentation.presenters.BasePresenter;

public abstract class FilePickerPresenter extends BasePresenter<PermissionResultListener> {
    public abstract void loadFiles();
}
