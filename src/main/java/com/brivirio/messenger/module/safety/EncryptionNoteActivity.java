/*
 * Shows a screen with two copies of the same angle icon, one tinted with the normal verified
 * colour and one with the success colour, and startFor opens it from a Context. onCreate sets the
 * layout before ButterKnife binds the fields, because the views must exist before they can be
 * found and tinted.
 */
package com.brivirio.messenger.module.safety;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.utils.DrawableUtils;

public class EncryptionNoteActivity extends BaseActivity {

    @Bind(R.id.verifiedOrange)
    protected ImageView mVerifiedOrange;
    @Bind(R.id.verifiedGreen)
    protected ImageView mVerifiedGreen;

    public static void startFor(Context context) {
        context.startActivity(new Intent(context, EncryptionNoteActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encryption_note);
        initActionBar(true);
        ButterKnife.bind(this);
        setTitle(R.string.encryption_note_activity_title);
        // Each icon gets its own drawable built from the resource's shared constant state and then
        // mutated, so the tint applied here stays on this copy and doesn't carry over to the other
        // icon or to other users of the same resource.
        Drawable drawableOrange = ContextCompat.getDrawable(this, R.drawable.ic_angle_vector)
                .getConstantState().newDrawable().mutate();
        DrawableUtils.tint(this, drawableOrange, R.color.verified_normal);
        mVerifiedOrange.setImageDrawable(drawableOrange);
        Drawable drawableGreen = ContextCompat.getDrawable(this, R.drawable.ic_angle_vector)
                .getConstantState().newDrawable().mutate();
        DrawableUtils.tint(this, drawableGreen, R.color.verified_success);
        mVerifiedGreen.setImageDrawable(drawableGreen);
    }
}
