// Stand-in for android-pdf-viewer's DefaultScrollHandle (not served by Maven here): a plain view;
// the stand-in PDFView shows one page at a time and has nothing to scroll.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.view.View;

public class DefaultScrollHandle extends View implements ScrollHandle {
    public DefaultScrollHandle(Context context) { super(context); }
}
