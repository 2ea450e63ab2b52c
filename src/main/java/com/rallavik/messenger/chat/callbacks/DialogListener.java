/*
 * Callback contract through which a dialog reports a picked item, size, color, toggle state or
 * name.
 */
package com.rallavik.messenger.chat.callbacks;

public interface DialogListener {

    public void onItemSelected(CharSequence[] items, int which);

    public void onSizeChanged(int siz);

    public void onColorChanged(int color);

    public void onToggled(boolean toggle);

    public void onNameChanged(String name);
}
