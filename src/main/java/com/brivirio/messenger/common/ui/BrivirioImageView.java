/*
 * Every constructor passes its arguments to SimpleDraweeView and then calls the init hook, so
 * subclasses set up hierarchy options and their own state in init rather than in their
 * constructors.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The app's image view: a Fresco drawee, so images are loaded through the pipeline
 * (see FrescoLoader, which requires this kind of view). Plain drawables and resources set with
 * setImageDrawable / setImageResource are shown directly, as placeholders.
 */
public class BrivirioImageView extends SimpleDraweeView {

    public BrivirioImageView(Context context) {
        super(context);
        // init runs after super() but before a subclass's field initializers, so subclass fields
        // assigned at declaration are not yet set inside init.
        init();
    }

    public BrivirioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BrivirioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from every constructor once the hierarchy exists. Subclasses adjust the hierarchy
     * here.
     */
    protected void init() {
    }
}
