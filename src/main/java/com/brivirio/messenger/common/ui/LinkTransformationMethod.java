/*
 * Turns web addresses, and in short texts phone numbers too, into links on a TextView, then swaps
 * each resulting URLSpan for a CustomTabsURLSpan with the same URL and range. Linkify works on the
 * view's own text rather than on source, and that text is what gets returned.
 */
package com.brivirio.messenger.common.ui;

import android.graphics.Rect;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.TransformationMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

public class LinkTransformationMethod implements TransformationMethod {

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // The limit counts characters of the current text: 249 characters get phone numbers as
            // well, while 250 and above get only web URLs.
            if (textView.getText().length() < 250) {
                Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            } else {
                Linkify.addLinks(textView, Linkify.WEB_URLS);
            }

            // Without spannable text there are no spans to swap, so source is returned unchanged.
            if (textView.getText() == null || !(textView.getText() instanceof Spannable)) return source;

            Spannable linkifiedText = (Spannable) textView.getText();

            URLSpan[] urlSpans = linkifiedText.getSpans(0, textView.length(), URLSpan.class);

            // replace the spans from the end so removal does not disturb earlier positions
            for (int i=urlSpans.length-1; i>=0; i--) {
                URLSpan urlSpan = urlSpans[i];
                int start = linkifiedText.getSpanStart(urlSpan);
                int end = linkifiedText.getSpanEnd(urlSpan);
                String url = urlSpan.getURL();
                linkifiedText.removeSpan(urlSpan);

                CustomTabsURLSpan customTabsURLSpan = new CustomTabsURLSpan(url);
                // Exclusive at both ends, so text typed at either edge of the link does not become
                // part of it.
                linkifiedText.setSpan(customTabsURLSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return linkifiedText;
        }

        return source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {}
}
