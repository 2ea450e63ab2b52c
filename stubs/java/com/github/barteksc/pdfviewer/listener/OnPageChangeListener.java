// Stand-in for android-pdf-viewer's OnPageChangeListener (com.github.barteksc:android-pdf-viewer, not served by Maven here).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
