/*
 * Lets the user pick subgroups of a contact's main group, either to add the contact to them or to
 * remove the contact from them. startAdd and startRemove launch it for a result, each with its own
 * request code. onCreate reloads the main bubble and lists only the children that suit the
 * operation. The selection list is shared by reference with the adapter and kept in sync with an
 * "all" checkbox. Choosing the pick action returns the selection and the contact as RESULT_OK.
 */
package com.brivirio.messenger.module.group.subgroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.DrawableUtils;
import com.brivirio.messenger.utils.StyleUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubgroupPickerActivity extends BaseActivity implements OnSubgroupActionListener {
    public static final String ARG_KEY_CONTACT = "SubgroupPickerActivity.ARG_KEY_CONTACT";
    public static final String ARG_KEY_SELECTED_SUBGROUPS = "SubgroupPickerActivity.ARG_KEY_SELECTED_SUBGROUPS";
    private static final String ARG_KEY_SAVED_SUBGROUPS = "SubgroupPickerActivity.ARG_KEY_SAVED_SUBGROUPS";
    private static final String ARG_KEY_MAIN_BUBBLE = "SubgroupPickerActivity.ARG_KEY_MAIN_BUBBLE";
    private static final String ARG_IS_ADD = "SubgroupPickerActivity.ARG_IS_ADD";
    /**
     * The caller tells add results from remove results in onActivityResult by these codes, 64 and
     * 65.
     */
    public static final int REQUEST_CODE_SUBGROUP_ADD_PICKER_ACTIVITY = 64;
    public static final int REQUEST_CODE_SUBGROUP_REMOVE_PICKER_ACTIVITY = 65;

    @Bind(R.id.recyclerView)
    RecyclerView mRecyclerView;

    @Bind(R.id.addAllCheckbox)
    CheckBox mAddAllCheckBox;

    @Bind(R.id.subgroupsPickerText)
    TextView mText;

    @Bind(R.id.subgroupsPickerSubtitle)
    TextView mSubtitle;

    private SubgroupAdapter mAdapter;
    private List<Bubble> mSelectedSubgroups;
    private Bubble mMainBubble;

    public static void startAdd(Bubble mainBubble, Contact contact, Activity activity) {
        final Intent intent = new Intent(activity, SubgroupPickerActivity.class);
        intent.putExtra(ARG_KEY_MAIN_BUBBLE, mainBubble);
        intent.putExtra(ARG_KEY_CONTACT, contact);
        intent.putExtra(ARG_IS_ADD, true);
        activity.startActivityForResult(intent, REQUEST_CODE_SUBGROUP_ADD_PICKER_ACTIVITY);
    }

    public static void startRemove(Bubble mainBubble, Contact contact, Activity activity) {
        final Intent intent = new Intent(activity, SubgroupPickerActivity.class);
        intent.putExtra(ARG_KEY_MAIN_BUBBLE, mainBubble);
        intent.putExtra(ARG_KEY_CONTACT, contact);
        intent.putExtra(ARG_IS_ADD, false);
        activity.startActivityForResult(intent, REQUEST_CODE_SUBGROUP_REMOVE_PICKER_ACTIVITY);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subgroup_picker);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.subgroup_picker_title);

        // On recreation the selection comes back from saved state; on a fresh start it is empty.
        if (savedInstanceState != null) {
            mSelectedSubgroups = (List<Bubble>) savedInstanceState.getSerializable(ARG_KEY_SAVED_SUBGROUPS);
        } else {
            mSelectedSubgroups = new ArrayList<>();
        }

        final Bundle args = getIntent().getExtras();
        final Contact contact = (Contact) args.getSerializable(ARG_KEY_CONTACT);
        final Bubble mainBubbleIntent = (Bubble) args.getSerializable(ARG_KEY_MAIN_BUBBLE);
        // The main bubble is reloaded by ID from the bubble manager and refreshed, instead of
        // using the serialized copy. Its getChildren() below therefore reflects current data. Both
        // the extras and the main bubble extra must be present, or this throws.
        mMainBubble = BriviRioApplication.getInstance().getCoreService().getBubbleManager().getBubble(mainBubbleIntent.getId());
        mMainBubble.refresh();
        final boolean isAdd = args.getBoolean(ARG_IS_ADD);

        if (isAdd) {
            mText.setText(R.string.subgroup_picker_add_hint);
            mSubtitle.setText(R.string.subgroup_picker_add_to_all);
        } else {
            mText.setText(R.string.subgroup_picker_remove_hint);
            mSubtitle.setText(R.string.subgroup_picker_remove_from_all);
        }

        /*
         * Get subgroups of this contact's main bubble
         * If operation is ADD, subgroup available for addition is those that does not have contact
         * as member,
         * If operation is REMOVE, subgroups available for removal is those that have contact
         * as member.
         **/
        final List<Bubble> children = new ArrayList<>();
        // For example, if the children are A, B and C and the contact belongs only to B, the add
        // mode lists A and C while the remove mode lists B.
        for (Bubble bubble : mMainBubble.getChildren()) {
            if (isAdd) {
                if (!BubbleUtils.contactIsMember(contact, bubble)) {
                    children.add(bubble);
                }
            } else {
                if (BubbleUtils.contactIsMember(contact, bubble)) {
                    children.add(bubble);
                }
            }
        }
        mAdapter = new SubgroupAdapter(children, this);
        // The same list instance is shared, so edits made by onSubgroupChecked and the "all"
        // checkbox reach the adapter without being copied.
        mAdapter.setSelectedSubgroups(mSelectedSubgroups);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
        mAddAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking acts; unchecking leaves the selection as it is. For example, with
                // three rows all selected, deselecting one row makes 2 != 3, the box unchecks, and
                // the other two stay selected.
                if (isChecked) {
                    // Clearing before addAll keeps duplicates out when the box is re-checked
                    // programmatically from onSubgroupChecked.
                    mSelectedSubgroups.clear();
                    mSelectedSubgroups.addAll(children);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The cast holds for the ArrayList created or restored in onCreate; onCreate reads it back
        // from this same key.
        outState.putSerializable(ARG_KEY_SAVED_SUBGROUPS, (Serializable) mSelectedSubgroups);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_subgroup_picker, menu);
        DrawableUtils.tint(this, menu.findItem(R.id.action_subgroups_pick).getIcon(),
                StyleUtils.getMenuColorRes(getDesignType()));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_subgroups_pick) {
            Intent result = new Intent();
            result.putExtra(ARG_KEY_SELECTED_SUBGROUPS, (Serializable) mSelectedSubgroups);
            // The contact is passed back exactly as it arrived in the launching intent, so the
            // caller knows whom the subgroups apply to.
            result.putExtra(ARG_KEY_CONTACT, getIntent().getSerializableExtra(ARG_KEY_CONTACT));
            setResult(RESULT_OK, result);
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return false;
    }

    @Override
    public void onSubgroupChecked(Bubble subgroup, int position) {
        // Each tap toggles membership, so tapping the same row twice returns the selection to its
        // previous state.
        if (mSelectedSubgroups.contains(subgroup)) {
            mSelectedSubgroups.remove(subgroup);
        } else {
            mSelectedSubgroups.add(subgroup);
        }

        // Only the tapped row is redrawn. For example, with two rows shown and both selected, 2 ==
        // 2 checks the box, and its listener then resets the selection to exactly those two rows.
        mAdapter.notifyItemChanged(position);
        // Compare against the subgroups shown in the list, not all children of the main bubble
        mAddAllCheckBox.setChecked(mSelectedSubgroups.size() == mAdapter.getItemCount());
    }

    @OnClick(R.id.addAllCheckboxContainer)
    protected void addAllCheckBoxContainerClick() {
        // Toggling the box fires its change listener, so this selects all rows when the box
        // becomes checked. When it unchecks, the current selection is kept.
        mAddAllCheckBox.setChecked(!mAddAllCheckBox.isChecked());
    }
}
