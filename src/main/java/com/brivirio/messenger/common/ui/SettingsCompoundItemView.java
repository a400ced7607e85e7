/*
 * A settings row with a compound button whose user-driven check changes reach one listener once
 * each. A click on the row toggles the button and notifies directly, with mIsClickAction muting
 * the button's own listener so the change is not reported twice. A tap on the button itself
 * notifies through that listener. setChecked changes the state with both paths silent. init looks
 * up the button in the layout, so it has to run before any method that touches the button.
 */
package com.brivirio.messenger.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import com.brivirio.messenger.R;

public class SettingsCompoundItemView extends SettingsItemView {
    
    private CompoundButton.OnCheckedChangeListener mListener;
    private CompoundButton mCompoundButton;
    /**
     * Set only around programmatic setChecked calls, so the change listener stays quiet.
     */
    private boolean        mIsNotHumanInteraction = false;
    private boolean        mIsClickAction = false;
    
    public SettingsCompoundItemView(Context context) {
        super(context);
    }
    
    public SettingsCompoundItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public SettingsCompoundItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    
    @Override
    protected void init() {
        super.init();
        mCompoundButton = (CompoundButton) findViewById(R.id.settingItemCompoundButton);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mIsClickAction = true;
                // Toggling here fires the button's change listener synchronously; that listener
                // sees mIsClickAction and skips, so the listener below gets exactly one call.
                mCompoundButton.setChecked(!mCompoundButton.isChecked());
                if (mListener != null){
                    mListener.onCheckedChanged(mCompoundButton, mCompoundButton.isChecked());
                }
                mIsClickAction = false;
            }
        });
        
        mCompoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (mListener != null && !mIsNotHumanInteraction && !mIsClickAction) {
                    mListener.onCheckedChanged(mCompoundButton, mCompoundButton.isChecked());
                }
            }
        });
    }
    
    @Override
    protected int getDefaultLayout() {
        return R.layout.layout_settings_item_radio;
    }
    
    public void setListener(CompoundButton.OnCheckedChangeListener listener) {
        mListener = listener;
    }
    
    public void setChecked(boolean checked) {
        mIsNotHumanInteraction = true;
        mCompoundButton.setChecked(checked);
        mIsNotHumanInteraction = false;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // Enables or disables the row and its button together.
        super.setEnabled(enabled);
        mCompoundButton.setEnabled(enabled);
    }
    
    public boolean isChecked() {
        return mCompoundButton.isChecked();
    }
}
