// Stand-in for android-pdf-viewer's OnPageErrorListener (com.github.barteksc:android-pdf-viewer, not served by Maven here).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
