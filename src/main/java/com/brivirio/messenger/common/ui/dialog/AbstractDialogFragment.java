/*
 * Provides a template dialog with a title, a subtitle, a custom content area and up to two
 * buttons, all configured from the argument Bundle that a subclass's factory fills in.
 * onCreateView inflates the shared layout, binds the views, lets the subclass supply content,
 * shows or hides the buttons and titles according to which argument keys are present, and then
 * wires the button clicks. A click goes to whichever of the target fragment or host activity
 * implements OnDialogButtonClickListener, with the request code and a Bundle from the subclass's
 * buildData, and then dismisses the dialog.
 */
package com.brivirio.messenger.common.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.core.manager.AnalyticsManager;

public abstract class AbstractDialogFragment extends DialogFragment {
    protected static final String ARG_KEY_DIALOG_TITLE = "arg_key_dialog_title";
    protected static final String ARG_KEY_DIALOG_SUBTITLE = "arg_key_dialog_subtitle";
    protected static final String ARG_KEY_DIALOG_TITLE_RES = "arg_key_dialog_title_res";
    protected static final String ARG_KEY_DIALOG_SUBTITLE_RES = "arg_key_dialog_subtitle_res";
    protected static final String ARG_KEY_BUTTON1_TEXT_RES = "arg_key_button1_text_res";
    protected static final String ARG_KEY_BUTTON2_TEXT_RES = "arg_key_button2_text_res";
    /**
     * The presence of this key enables click handling in initCallbacks; its value is echoed back
     * to the listener so one host can tell several dialogs apart.
     */
    protected static final String ARG_KEY_REQUEST_CODE = "arg_key_request_code";
    @Bind(R.id.dialogTitle)
    protected TextView mTitleView;
    @Bind(R.id.dialogSubtitle)
    protected TextView mSubtitleView;
    @Bind(R.id.dialogContent)
    protected ViewGroup mContentView;
    @Bind(R.id.dialogButton1)
    protected Button mButton1;
    @Bind(R.id.dialogButton2)
    protected Button mButton2;
    protected OnDialogButtonClickListener mOnDialogButtonClickListener;
    protected SettingsHelperPref mSettingsHelper;
    protected AnalyticsManager mAnalyticsManager;
    protected int mRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettingsHelper = BriviRioApplication.getInstance().getSettingsHelperPref();
        mAnalyticsManager = BriviRioApplication.getInstance().getCoreService().getAnalyticsManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_common, container, false);

        // ButterKnife.bind must run first, because every init step below touches the bound fields.
        ButterKnife.bind(this, view);

        initContent();
        initButtons();
        initTitles();
        initCallbacks();
        return view;
    }

    private void initContent() {
        // initContentView is invoked here and, when it returns non-null, once more for the view
        // that is actually added, so any fields a subclass assigns in it end up pointing at the
        // second, attached view.
        if (initContentView() != null)
            mContentView.addView(initContentView());
        else
            mContentView.setVisibility(View.GONE);
    }

    protected abstract View initContentView();

    private void initButtons() {
        // getArguments() is dereferenced without a check, so the dialog must be created with
        // arguments, as the subclasses' newInstance methods do. A button with no text-resource key
        // is hidden.
        Bundle args = getArguments();
        if (args.containsKey(ARG_KEY_BUTTON1_TEXT_RES))
            mButton1.setText(getString(args.getInt(ARG_KEY_BUTTON1_TEXT_RES)));
        else
            mButton1.setVisibility(View.GONE);
        if (args.containsKey(ARG_KEY_BUTTON2_TEXT_RES))
            mButton2.setText(getString(args.getInt(ARG_KEY_BUTTON2_TEXT_RES)));
        else
            mButton2.setVisibility(View.GONE);
    }

    private void initTitles() {
        Bundle args = getArguments();
        // A literal string takes precedence over a string resource id, and with neither key
        // present the view is hidden. For example, DeleteMessageDialog supplies strings and
        // ColorDialog supplies resource ids.
        if (args.containsKey(ARG_KEY_DIALOG_TITLE))
            mTitleView.setText(args.getString(ARG_KEY_DIALOG_TITLE));
        else if (args.containsKey(ARG_KEY_DIALOG_TITLE_RES))
            mTitleView.setText(getString(args.getInt(ARG_KEY_DIALOG_TITLE_RES)));
        else
            mTitleView.setVisibility(View.GONE);

        if (args.containsKey(ARG_KEY_DIALOG_SUBTITLE))
            mSubtitleView.setText(args.getString(ARG_KEY_DIALOG_SUBTITLE));
        else if (args.containsKey(ARG_KEY_DIALOG_SUBTITLE_RES))
            mSubtitleView.setText(getString(args.getInt(ARG_KEY_DIALOG_SUBTITLE_RES)));
        else
            mSubtitleView.setVisibility(View.GONE);
    }

    protected void initCallbacks() {
        // Without a request code no listener is resolved and no click handlers are attached, so
        // the buttons do not dismiss the dialog on their own.
        if (!(getArguments().containsKey(ARG_KEY_REQUEST_CODE)))
            return;
        mRequestCode = getArguments().getInt(ARG_KEY_REQUEST_CODE);
        mOnDialogButtonClickListener = null;
        // The target fragment is preferred over the activity; if neither implements the interface,
        // clicks still dismiss the dialog but notify no one.
        if (getTargetFragment() != null && getTargetFragment() instanceof OnDialogButtonClickListener)
            mOnDialogButtonClickListener = (OnDialogButtonClickListener) getTargetFragment();
        else if (getActivity() != null && getActivity() instanceof OnDialogButtonClickListener)
            mOnDialogButtonClickListener = ((OnDialogButtonClickListener) getActivity());
        mButton1.setOnClickListener(
                v -> {
                    if (mOnDialogButtonClickListener != null)
                        mOnDialogButtonClickListener.onButtonOneClick(mRequestCode, buildData(v));
                    AbstractDialogFragment.this.dismiss();
                }
        );
        mButton2.setOnClickListener(
                v -> {
                    if (mOnDialogButtonClickListener != null)
                        mOnDialogButtonClickListener.onButtonTwoClick(mRequestCode, buildData(v));
                    AbstractDialogFragment.this.dismiss();
                }
        );
    }

    protected abstract Bundle buildData(View view);

    protected void closeWithData(Bundle data) {
        // Assumes a listener was resolved in initCallbacks, which needs a request code and an
        // implementing host; results arrive through onExtraViewClick rather than through the
        // button callbacks.
        mOnDialogButtonClickListener.onExtraViewClick(mRequestCode, data);
        AbstractDialogFragment.this.dismiss();
    }

    public interface OnDialogButtonClickListener {

        void onButtonOneClick(int requestCode, Bundle data);

        void onButtonTwoClick(int requestCode, Bundle data);

        void onExtraViewClick(int requestCode, Bundle data);
    }
}
