// Stand-in for the HtmlBuilder library: it is not served here.
// Builds an HTML string from the chained calls and returns it as Spanned via Html.fromHtml.
package com.jaredrummler.android.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();

    public Font font() {
        return new Font();
    }

    public Spanned build() {
        return Html.fromHtml(html.toString());
    }

    public class Font {

        private Integer color;

        public Font color(int color) {
            this.color = color;
            return this;
        }

        public HtmlBuilder text(String text) {
            html.append("<font");
            if (color != null) {
                html.append(String.format(" color=\"#%06X\"", 0xFFFFFF & color));
            }
            html.append('>').append(TextUtils.htmlEncode(text)).append("</font>");
            return HtmlBuilder.this;
        }
    }
}
