// Stand-in for MarkdownView (com.mukesh:markdown-view, not served by Maven here): a WebView that shows
// a Markdown asset turned into plain HTML (headings, list items, paragraphs, bold, links).
package com.mukesh;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Converts only a line-by-line subset of Markdown: headings, "- " and "* " items, bold and links;
 * every other line becomes a paragraph, so code, tables and multi-line blocks are not rendered as
 * the library renders them.
 */
public class MarkdownView extends WebView {
    private boolean openUrlInBrowser;

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!openUrlInBrowser) return false;
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        });
    }

    public void setOpenUrlInBrowser(boolean openUrlInBrowser) { this.openUrlInBrowser = openUrlInBrowser; }

    public void loadMarkdownFromAssets(String assetsFilePath) {
        StringBuilder html = new StringBuilder("<html><body>");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getContext().getAssets().open(assetsFilePath), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String t = line.trim();
                if (t.isEmpty()) continue;
                int level = 0;
                while (level < t.length() && level < 6 && t.charAt(level) == '#') level++;
                if (level > 0) html.append("<h").append(level).append('>').append(inline(t.substring(level).trim())).append("</h").append(level).append('>');
                else if (t.startsWith("- ") || t.startsWith("* ")) html.append("<li>").append(inline(t.substring(2))).append("</li>");
                else html.append("<p>").append(inline(t)).append("</p>");
            }
        } catch (IOException e) {
            html.append("<p>").append(TextUtils.htmlEncode(String.valueOf(e.getMessage()))).append("</p>");
        }
        loadDataWithBaseURL("file:///android_asset/", html.append("</body></html>").toString(), "text/html", "UTF-8", null);
    }

    private static String inline(String text) {
        return TextUtils.htmlEncode(text)
                .replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>")
                .replaceAll("\\[([^\\]]+)\\]\\(([^)]+)\\)", "<a href=\"$2\">$1</a>");
    }
}
