/*
 * Builds a menu-style dialog whose subclass supplies a view of settings rows. Taps and checkbox
 * toggles on those rows go to a listener along with the request code, the row's view id and an
 * object from the subclass's getTarget. onCreateView inflates the layout, binds the views, adds
 * the content and wires the callbacks, then applies the title and an optional title background
 * color from the arguments.
 */
package com.brivirio.messenger.common.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.SettingsItemView;

public abstract class AbstractMenuDialogFragment<T> extends BaseDialogFragment {
    protected static final String ARG_KEY_DIALOG_TITLE = "arg_key_dialog_title";
    protected static final String ARG_KEY_DIALOG_TITLE_COLOR = "arg_key_dialog_title_color";
    protected static final String ARG_KEY_REQUEST_CODE = "arg_key_request_code";
    @Bind(R.id.dialogTitle)
    protected TextView mTitleView;
    @Bind(R.id.dialogContent)
    protected ViewGroup mContentView;
    protected int mRequestCode;
    private OnMenuItemClickListener<T> mOnMenuItemClickListener;
    private T target;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_settings, container, false);

        ButterKnife.bind(this, view);

        initContent();
        initTitles();
        return view;
    }

    protected abstract T getTarget();

    private void initCallbacks() {
        // Bundle.getInt returns 0 when the key is absent, so a dialog created without a request
        // code reports 0.
        mRequestCode = getArguments().getInt(ARG_KEY_REQUEST_CODE);
        mOnMenuItemClickListener = null;

        // The target fragment is preferred over the host activity. The generic cast is unchecked,
        // so the host must expect the same T that getTarget returns.
        if (getTargetFragment() != null && getTargetFragment() instanceof OnMenuItemClickListener) {
            mOnMenuItemClickListener = (OnMenuItemClickListener<T>) getTargetFragment();
        } else if (getActivity() != null && getActivity() instanceof OnMenuItemClickListener) {
            mOnMenuItemClickListener = ((OnMenuItemClickListener<T>) getActivity());
        }
        // This runs after the content view has been added, since initContent calls it last, so an
        // empty content area means there is nothing to wire.
        if (mContentView.getChildCount() == 0) return;

        // only first child is taken for event listeners
        if (null != mOnMenuItemClickListener) {
            ViewGroup root = (ViewGroup) mContentView.getChildAt(0);
            for (int i = 0; i < root.getChildCount(); i++) {
                // Every child of that first view group is cast to SettingsItemView, so the
                // content's first child must be a ViewGroup that holds only such rows.
                final SettingsItemView subItem = (SettingsItemView) root.getChildAt(i);
                if (subItem instanceof SettingsCompoundItemView) {
                    SettingsCompoundItemView c = (SettingsCompoundItemView) subItem;
                    c.setListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Compound rows report their checked state, and getTarget() is read
                            // when the event fires, not when the listener is installed.
                            mOnMenuItemClickListener.onMenuItemClick(mRequestCode, c.getId(), isChecked, getTarget());
                        }
                    });
                } else {
                    // Plain rows report a null state, which is why the state parameter is a boxed
                    // Boolean.
                    subItem.setOnClickListener(v -> mOnMenuItemClickListener.onMenuItemClick(mRequestCode, v.getId(), null, getTarget()));
                }
            }
        }
    }

    private void initContent() {
        View view = initContentView();
        if (view != null)
            mContentView.addView(view);
        else
            mContentView.setVisibility(View.GONE);

        initCallbacks();
    }

    protected abstract View initContentView();

    private void initTitles() {
        Bundle args = getArguments();
        if (args.containsKey(ARG_KEY_DIALOG_TITLE))
            mTitleView.setText(args.getString(ARG_KEY_DIALOG_TITLE));
        else
            mTitleView.setVisibility(View.GONE);
        if (args.containsKey(ARG_KEY_DIALOG_TITLE_COLOR))
            mTitleView.setBackgroundColor(args.getInt(ARG_KEY_DIALOG_TITLE_COLOR));
    }

    public interface OnMenuItemClickListener<T> {
        void onMenuItemClick(int requestCode, int itemId, Boolean state, T dataReceived);
    }
}
