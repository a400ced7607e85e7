/*
 * A RecyclerView that caps its height at a pixel limit read from its layout attributes. onMeasure
 * checks the size of the incoming height spec against that limit. When the size exceeds the limit,
 * the spec is replaced by an AT_MOST spec of the limit; otherwise it is passed through unchanged.
 */
package com.brivirio.messenger.module.popup;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;

import org.slf4j.Logger;

public class FixedHeightRecyclerView extends RecyclerView {

    private Logger logger = LoggerProvider.getLogger(getClass());

    private int maxHeight;

    public FixedHeightRecyclerView(final Context context) {
        super(context);
    }

    public FixedHeightRecyclerView(final Context context, final @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FixedHeightRecyclerView(
            final Context context,
            final @Nullable AttributeSet attrs,
            final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            // Attributes come from the MaxHeightRecyclerView styleable.
            var typedArray = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
            // Index 0 of that styleable is read as a dimension, falling back to 200 pixels when
            // the layout does not set it.
            maxHeight = typedArray.getDimensionPixelSize(0, 200);
            // The TypedArray must be recycled once the value is read.
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        final var height = MeasureSpec.getSize(heightSpec);
        logger.debug("onMeasure {}, max {}", height, maxHeight);
        // Example: a spec size of 800 with a limit of 300 becomes AT_MOST 300, while a size of 250
        // keeps its original spec and mode.
        super.onMeasure(
                widthSpec,
                height > maxHeight
                        ? MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                        : heightSpec);
    }
}
