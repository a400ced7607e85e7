/*
 * Lists the user's groups by reusing the home fragment from its layout with the GROUPS filter.
 * prepareFor builds the launch intent, and its optional text appears above the list only when it
 * is not blank.
 */
package com.brivirio.messenger.module.group;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.module.main.HomeFragment;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.utils.StringUtils;

public class GroupsActivity extends BaseActivity {

    /**
     * Extra key shared by prepareFor and onCreate.
     */
    private static final String EXTRA_ADDITIONAL_TEXT = "extra_key_groups_additional_text";

    @Bind(R.id.groups_additional_text)
    protected TextView mAdditionalText;

    /**
     * A null or blank additionalText is allowed; the label then stays hidden.
     */
    public static Intent prepareFor(Context context, String additionalText) {
        Intent intent = new Intent(context, GroupsActivity.class);
        intent.putExtra(EXTRA_ADDITIONAL_TEXT, additionalText);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);

        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_my_groups);

        Bundle extras = getIntent().getExtras();
        // Hidden by default, so a missing extras bundle or a blank text leaves no empty label.
        mAdditionalText.setVisibility(View.GONE);
        if (extras != null) {
            String additionalText = extras.getString(EXTRA_ADDITIONAL_TEXT);
            if (StringUtils.isNotBlank(additionalText)) {
                mAdditionalText.setVisibility(View.VISIBLE);
                mAdditionalText.setText(additionalText);
            }
        }

        // The fragment comes from the activity's layout, so it exists right after setContentView
        // and can be configured before it is shown.
        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.homeFragment);
        fragment.setBubbleFilter(MainActivity.BubbleFilter.GROUPS);
        fragment.setDisablePadding(true);
    }
}
