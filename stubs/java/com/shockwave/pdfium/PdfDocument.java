// Stand-in for PdfiumAndroid's PdfDocument (com.github.barteksc:pdfium-android, not served by Maven
// here): the document metadata and bookmark tree types. Android's PdfRenderer, which the stand-in
// PDFView draws with, reads neither, so they stay empty.
package com.shockwave.pdfium;

import java.util.ArrayList;
import java.util.List;

public class PdfDocument {
    public static class Meta {
        String title = "", author = "", subject = "", keywords = "", creator = "", producer = "",
                creationDate = "", modDate = "";
        public String getTitle() { return title; }
        public String getAuthor() { return author; }
        public String getSubject() { return subject; }
        public String getKeywords() { return keywords; }
        public String getCreator() { return creator; }
        public String getProducer() { return producer; }
        public String getCreationDate() { return creationDate; }
        public String getModDate() { return modDate; }
    }

    public static class Bookmark {
        private final List<Bookmark> children = new ArrayList<>();
        String title;
        long pageIdx;
        public List<Bookmark> getChildren() { return children; }
        public boolean hasChildren() { return !children.isEmpty(); }
        public String getTitle() { return title; }
        public long getPageIdx() { return pageIdx; }
    }
}
