// Stand-in for android-pdf-viewer's ScrollHandle (com.github.barteksc:android-pdf-viewer, not served by Maven here).
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
