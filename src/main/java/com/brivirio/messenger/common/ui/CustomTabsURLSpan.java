/*
 * Opens http and https links with a view intent that carries custom tab extras and the app's
 * primary colour for the toolbar. Any other link, or a launch that fails, goes back to URLSpan's
 * own handling.
 */
package com.brivirio.messenger.common.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.text.style.URLSpan;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;

/**
 * Link span that opens web links in a browser custom tab tinted with the app colour. Other
 * schemes (for example tel:) are opened the same way as a plain URLSpan.
 */
public class CustomTabsURLSpan extends URLSpan {

    // Keys of the custom tabs protocol; a browser that does not know them opens a plain tab.
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";

    public CustomTabsURLSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        Uri uri = Uri.parse(getURL());
        String scheme = uri.getScheme();
        // A link without a scheme has a null scheme here and also takes the plain path.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            super.onClick(widget);
            return;
        }
        Context context = widget.getContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Bundle extras = new Bundle();
        // The session extra must be present (null is allowed) for the intent to count as a
        // custom tab request.
        extras.putBinder(EXTRA_SESSION, null);
        intent.putExtras(extras);
        intent.putExtra(EXTRA_TOOLBAR_COLOR, ContextCompat.getColor(context, R.color.colorPrimary));
        // Names this app to the browser, which can reuse the same window for links from the same
        // application.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            super.onClick(widget);
        }
    }
}
