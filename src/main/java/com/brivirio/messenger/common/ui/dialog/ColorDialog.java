/*
 * Shows a grid of bubble colors as circles, highlights the one passed in as selected, and returns
 * the tapped color to the host. newInstance stores the colors, the selection, the title, the
 * subtitle and the request code in the arguments, onCreate reads them back, and initContentView
 * fills a GridView through ColorsAdapter. No button text is supplied, so both buttons are hidden
 * and a choice is delivered only when a cell's click calls closeWithData with the color under
 * ARG_KEY_BUBBLE_COLOR.
 */
package com.brivirio.messenger.common.ui.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.BubbleColor;

public class ColorDialog extends AbstractDialogFragment {
    public static final String ARG_KEY_BUBBLE_COLOR = "arg_key_auto_bubble_color";
    public static final String ARG_KEY_BUBBLE_COLORS = "arg_key_auto_bubble_colors";
    private BubbleColor[] mColors;
    private BubbleColor mSelectedLedColor;

    public static ColorDialog newInstance(BubbleColor[] color, BubbleColor bubbleColor, int title, int subtitle, int requestCode) {
        ColorDialog dialog = new ColorDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_KEY_REQUEST_CODE, requestCode);
        args.putInt(ARG_KEY_DIALOG_TITLE_RES, title);
        args.putInt(ARG_KEY_DIALOG_SUBTITLE_RES, subtitle);
        args.putSerializable(ARG_KEY_BUBBLE_COLOR, bubbleColor);
        args.putSerializable(ARG_KEY_BUBBLE_COLORS, color);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values travel as Serializable inside the arguments, so they are available again
        // when the fragment is recreated from those arguments.
        mSelectedLedColor = (BubbleColor) getArguments().getSerializable(ARG_KEY_BUBBLE_COLOR);
        mColors = (BubbleColor[]) (getArguments().getSerializable(ARG_KEY_BUBBLE_COLORS));
    }

    @Override
    protected View initContentView() {
        GridView gridView = (GridView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.content_dialog_led_color, null);
        gridView.setAdapter(new ColorsAdapter(getContext(), mColors));
        return gridView;
    }

    public float pxFromDp(final float dp) {
        // Converts density-independent pixels to pixels; at a density of 2.0, 39 dp gives 78 px.
        return dp * getResources().getDisplayMetrics().density;
    }

    @Override
    protected Bundle buildData(View view) {
        // The buttons are hidden for this dialog, so no button result carries data; the chosen
        // color goes through closeWithData instead.
        return null;
    }

    public class DrawableGradient extends GradientDrawable {
        DrawableGradient(int[] colors) {
            super(Orientation.TOP_BOTTOM, colors);
            try {
                setShape(GradientDrawable.OVAL); // making gradient a circle
                setGradientType(GradientDrawable.RADIAL_GRADIENT);
                setGradientRadius(pxFromDp(39));
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        public DrawableGradient SetTransparency(int percent) {
            int alpha;
            // Maps a transparency percentage to an alpha from 255 down to 0 using integer
            // arithmetic; for 4 percent, 4*255/100 is 10, which gives an alpha of 245.
            alpha = 255 - percent * 255 / 100;
            setAlpha(alpha);
            return this;
        }
    }

    private class ColorsAdapter extends ArrayAdapter<BubbleColor> {
        public ColorsAdapter(Context context, BubbleColor[] ledColors) {
            super(context, R.layout.settings_item_led_color, ledColors);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BubbleColor ledColor = getItem(position);
            View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.settings_item_led_color, null);
            ImageView color = (ImageView) view.findViewById(R.id.colorCircle);
            View selectedView = view.findViewById(R.id.colorCircleSelected);

            // A resource id of -1 takes the else branch and shows a gray close icon instead of a
            // colored circle.
            if (ledColor.getColorResId() != -1) {
                // mutate() gives this drawable its own state, so setting its color does not change
                // the shared shape that other cells use.
                GradientDrawable drawable = (GradientDrawable) ActivityCompat.getDrawable(getContext(), R.drawable.shape_led_color_circle).mutate();
                drawable.setColor(ActivityCompat.getColor(getContext(), ledColor.getColorResId()));
                color.setImageDrawable(drawable);
                // gradient
                int colorIdForGradient = ActivityCompat.getColor(getContext(), ledColor.getColorResId());
                // This compares identity with the selection read in onCreate. Only that cell gets
                // a radial gradient halo behind it, fading from the color to 0, which is
                // transparent.
                if (ledColor == mSelectedLedColor) {
                    selectedView.setBackground(new DrawableGradient(new int[]{colorIdForGradient, 0}).SetTransparency(4));
                }
            } else {
                color.setImageResource(R.drawable.ic_circle_close_gray_vector);
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putSerializable(ARG_KEY_BUBBLE_COLOR, ledColor);
                    ColorDialog.this.closeWithData(b);
                }
            });

            return view;
        }
    }
}
