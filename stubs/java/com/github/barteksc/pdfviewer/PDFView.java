// Stand-in for android-pdf-viewer's PDFView (com.github.barteksc:android-pdf-viewer, not served by
// Maven here): shows one page of the document, drawn by Android's PdfRenderer, and calls the
// configured listeners (load complete, page change, page error).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page, drawn once by the platform PdfRenderer, where the library renders every page
 * with Pdfium and lets the user scroll through them.
 */
public class PDFView extends FrameLayout {
    private final ImageView pageView;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        pageView = new ImageView(context);
        addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromBytes(byte[] bytes) { return new Configurator(bytes); }

    /**
     * Gives empty meta here and an empty contents list below, where the library reads both from
     * the document.
     */
    public PdfDocument.Meta getDocumentMeta() { return new PdfDocument.Meta(); }

    public List<PdfDocument.Bookmark> getTableOfContents() { return new ArrayList<>(); }

    public class Configurator {
        private final byte[] bytes;
        private int defaultPage;
        private OnLoadCompleteListener onLoad;
        private OnPageChangeListener onPageChange;
        private OnPageErrorListener onPageError;

        Configurator(byte[] bytes) { this.bytes = bytes; }

        /**
         * The swipe, double tap, annotation, scroll handle and spacing settings are ignored.
         */
        public Configurator enableSwipe(boolean enableSwipe) { return this; }
        public Configurator swipeHorizontal(boolean swipeHorizontal) { return this; }
        public Configurator enableDoubletap(boolean enableDoubletap) { return this; }
        public Configurator enableAnnotationRendering(boolean annotationRendering) { return this; }
        public Configurator scrollHandle(ScrollHandle scrollHandle) { return this; }
        public Configurator spacing(int spacing) { return this; }
        public Configurator defaultPage(int defaultPage) { this.defaultPage = defaultPage; return this; }
        public Configurator onLoad(OnLoadCompleteListener onLoad) { this.onLoad = onLoad; return this; }
        public Configurator onPageChange(OnPageChangeListener onPageChange) { this.onPageChange = onPageChange; return this; }
        public Configurator onPageError(OnPageErrorListener onPageError) { this.onPageError = onPageError; return this; }

        /**
         * Loads on the calling thread rather than in the background as the library does, and a
         * failed load goes to the page error listener.
         */
        public void load() {
            File file = null;
            try {
                file = File.createTempFile("pdfview", ".pdf", getContext().getCacheDir());
                try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
                try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                     PdfRenderer renderer = new PdfRenderer(fd)) {
                    int count = renderer.getPageCount();
                    int page = Math.max(0, Math.min(defaultPage, count - 1));
                    try (PdfRenderer.Page p = renderer.openPage(page)) {
                        Bitmap bitmap = Bitmap.createBitmap(p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        p.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        pageView.setImageBitmap(bitmap);
                    } catch (RuntimeException e) {
                        if (onPageError != null) onPageError.onPageError(page, e);
                    }
                    if (onLoad != null) onLoad.loadComplete(count);
                    if (onPageChange != null) onPageChange.onPageChanged(page, count);
                }
            } catch (Exception | LinkageError e) { // a host without PdfRenderer's native side
                if (onPageError != null) onPageError.onPageError(defaultPage, e);
            } finally {
                if (file != null) file.delete();
            }
        }
    }
}
