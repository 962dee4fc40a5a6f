/*
 * Text view with a loading state that renders every non-null text as HTML and styles itself from a
 * text theme supplied by the hosting GdoActivity. The theme's background and text colours are
 * applied once, at construction. When the HTML holds anchors, Jsoup finds their texts, the view
 * makes links tappable, and getSpannable recolours each anchor's text with the theme's link
 * colour.
 */
package com.nordabex.velvetor.big_player.ui.custom_view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.nordabex.velvetor.big_player.GdoThemeManager;
import com.nordabex.velvetor.big_player.ui.GdoActivity;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class GdoTextView extends LoaderTextView {

    /**
     * Null until init runs. TextView's constructor already calls setText, so text set from XML is
     * rendered before the theme is known and gets no link colour.
     */
    GdoThemeManager.GdoText textTheme;

    public GdoTextView(@NonNull Context context) {
        super(context);
        init((GdoActivity) context);
    }

    public GdoTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init((GdoActivity) context);
    }

    public GdoTextView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init((GdoActivity) context);
    }

    private void init(GdoActivity act) {
        GdoThemeManager.IGdoThemeElements theme = act.getGdoThemeManager().getTheme(this);
        if (!(theme instanceof GdoThemeManager.GdoText)) {
            return;
        }
        textTheme = (GdoThemeManager.GdoText) theme;
        this.setBackgroundFromTheme(textTheme);
        this.setTextColorFromTheme(textTheme);

    }

    /**
     * set HTML styled text view
     *
     * @param text      HTML string
     * @param type      text type
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text == null) {
            super.setText(text, type);
            return;
        }
        Spanned textHtmlParsed = this.getHtmlParsed(text);
        // The raw text is parsed a second time, with Jsoup, only to find the anchors and their
        // visible text.
        Document document = Jsoup.parse(text.toString());

        if (document.getElementsByTag("a").size() == 0) {
            super.setText(textHtmlParsed, type);
            return;
        }

        // LinkMovementMethod makes the URLSpans that Html.fromHtml built for the anchors respond
        // to taps. The transparent highlight hides the colour shown while one is pressed.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
        // The buffer type is forced to SPANNABLE whatever the caller passed.
        super.setText(getSpannable(textHtmlParsed, document), BufferType.SPANNABLE);
    }

    private Spannable getSpannable(Spanned textHtmlParsed, Document document) {
        // Each anchor's text is searched for in turn, starting after the previous match.
        Spannable spannable = new SpannableString(textHtmlParsed);
        if (this.textTheme == null || this.textTheme.link_color == null) {
            return spannable;
        }
        String parsedText = textHtmlParsed.toString();
        int from = 0;
        for (Element anchor : document.getElementsByTag("a")) {
            String linkText = anchor.text();
            // Example: in "See terms and terms" with two anchors both reading "terms", the first
            // search from 0 colours 4 to 9. The second search starts at 9 and colours 14 to 19.
            int start = parsedText.indexOf(linkText, from);
            int end = start + linkText.length();

            if (start < 0) {
                // link text not found as a single run in the parsed text
                continue;
            }
            // Requires link_color to be a parseable colour. Errors here are not caught.
            int color = Color.parseColor(this.textTheme.link_color);
            spannable.setSpan(
                    new ForegroundColorSpan(color),
                    start,
                    end,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The search position moves only after a match, so an anchor text that is not found
            // leaves it where it was.
            from = end;
        }
        return spannable;
    }

    private void setBackgroundFromTheme(GdoThemeManager.GdoText theme) {
        if (theme.background_color == null) {
            return;
        }

        try {
            this.setBackgroundColor(Color.parseColor(theme.background_color));
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), "string cannot be parsed in color");
        }
    }

    private void setTextColorFromTheme(GdoThemeManager.GdoText theme) {
        if (theme.text_color == null) {
            return;
        }

        try {
            this.setTextColor(Color.parseColor(theme.text_color));
        } catch (IllegalArgumentException e) {
            Log.e(this.getClass().getSimpleName(), "string cannot be parsed in color");
        }
    }

    /**
     * parse a string with html, return a string parsed
     *
     * @param text html string
     * @return string parsed
     */
    private Spanned getHtmlParsed(CharSequence text) {
        Spanned textParsed;
        // From API 24 the compact mode separates block elements with one newline. Older releases
        // use the legacy form, which puts blank lines between paragraphs, so spacing can differ by
        // API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textParsed = Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_COMPACT);
        } else {
            textParsed = Html.fromHtml(text.toString());
        }
        return textParsed;
    }
}
