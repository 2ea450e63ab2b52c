/*
 * Shows an encrypted PDF whose file path and key arrive as intent extras. onCreate decrypts the
 * file to bytes with CryptoHelper and hands them to PDFView, and an empty result or any exception
 * closes the activity. The activity itself receives the viewer's load, page-change and page-error
 * callbacks. loadComplete stores the document title, and onPageChanged then writes it into the
 * window title together with the page number.
 */
package com.rallavik.messenger.chat.presentation.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle
import com.rallavik.messenger.R
import com.rallavik.messenger.crypto.CryptoHelper
import com.shockwave.pdfium.PdfDocument
import java.io.File

class PdfViewerActivity : AppCompatActivity(), OnPageChangeListener, OnLoadCompleteListener, OnPageErrorListener {
    /**
     * Filled from the document metadata in loadComplete.
     */
    private var documentTitle: String? = null

    /**
     * Zero-based, as the viewer reports it; onCreate reads it before any page change, so the
     * document always opens at its first page.
     */
    private var currentPage: Int = 0

    lateinit var pdfView: PDFView

    companion object {
        private val TAG = PdfViewerActivity::class.java.simpleName

        fun start(context: Context, path: String, key: String) {
            val intent = Intent(context, PdfViewerActivity::class.java).apply {
                putExtra("path", path)

                putExtra("key", key)
            }

            context.startActivity(intent)
        }
    }

    override fun onPageChanged(page: Int, pageCount: Int) {
        currentPage = page

        // Pages are shown one-based, so page 0 of 12 gives "Title 1 / 12".
        title = String.format("%s %s / %s", documentTitle, page + 1, pageCount)
    }

    override fun loadComplete(pagesCount: Int) {
        val meta = pdfView.getDocumentMeta()

        // A missing title becomes an empty string.
        documentTitle = meta.title.orEmpty()

        val toc = pdfView.getTableOfContents()

        // Top-level bookmarks start at a single dash.
        logBookmarks(toc, "-")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pdf_viewer)

        try {
            val path = intent.getStringExtra("path")

            val key = intent.getStringExtra("key")

            pdfView = findViewById(R.id.pdfView)

            // Any exception while reading, decrypting or configuring the view lands in the catch
            // below and closes the activity.
            val content = CryptoHelper.decryptFile((File(path)), key)

            // Empty decrypted content is treated as unreadable, and the activity closes without
            // showing anything.
            if (content.isNotEmpty()) {
                val configurator = pdfView.fromBytes(content)

                configurator.enableSwipe(true)

                configurator.swipeHorizontal(false)

                configurator.enableDoubletap(true)

                configurator.defaultPage(currentPage)

                // This activity is the page-change, load and page-error listener.
                configurator.onPageChange(this)

                configurator.enableAnnotationRendering(true)

                configurator.onLoad(this)

                configurator.scrollHandle((DefaultScrollHandle(this)))

                configurator.spacing(10)

                configurator.onPageError(this)

                // Nothing is rendered until load is called, so every setting above must come
                // before it.
                configurator.load()
            } else {
                finish()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Cannot open document")

            finish()
        }
    }

    /**
     * Each nesting level adds one dash, so a top bookmark logs as "-" and its child as "--".
     * Only the page index is logged, never the bookmark title.
     */
    fun logBookmarks(tree: List<PdfDocument.Bookmark>, sep: String) {
        for (b in tree) {
            val text = String.format("%s p %d", sep, b.pageIdx)

            Log.e(TAG, text)

            if (b.hasChildren()) {
                logBookmarks(b.children, "$sep-")
            }
        }
    }

    override fun onPageError(page: Int, t: Throwable) {
        // Only logs the failure; the activity stays open.
        Log.e(TAG, "Cannot load page $page")
    }
}
