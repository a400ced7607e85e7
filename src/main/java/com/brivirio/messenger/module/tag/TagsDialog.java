/*
 * A dialog for picking a tag: it lists TagManager's tags followed by an add row, and choosing a
 * tag closes the dialog with that tag in its result bundle. The add row opens TagAddDialog with
 * this fragment as its target. This class's button callbacks dismiss that dialog and then handle
 * the entered name. A new name is stored, the list is rebuilt and the new tag is chosen at once,
 * while a duplicate name shows an error dialog instead.
 */
package com.brivirio.messenger.module.tag;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Tag;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.manager.TagManager;

import java.util.ArrayList;
import java.util.List;

public class TagsDialog extends AbstractDialogFragment implements TagAdapter.TagItemListener
        , AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * Key of the chosen Tag in the bundle passed to closeWithData.
     */
    public static final String ARG_KEY_SELECTED_TAG = "arg_key_selected_tag";

    /**
     * Request codes for the nested add and add-error dialogs.
     */
    private static final int REQ_CODE_ADD_TAG = 66;

    private static final int REQUEST_CODE_TAG_ADD_ERROR_DIALOG = 67;

    private TagAdapter mTagAdapter;

    private TagManager mTagManager;

    /**
     * Kept so the button callbacks can dismiss the add dialog; it stays null until the add row is
     * first clicked.
     */
    private TagAddDialog mTagAddDialog;

    public static TagsDialog newInstance(int requestCode) {
        TagsDialog dialog = new TagsDialog();

        Bundle args = new Bundle();
        // The request code and the title and subtitle string resources travel in the fragment
        // arguments, which survive the fragment being recreated.
        args.putInt("arg_key_request_code", requestCode);
        args.putInt("arg_key_dialog_title_res", R.string.dialog_tags_title);
        args.putInt("arg_key_dialog_subtitle_res", R.string.dialog_tags_sub_title);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the bordered row layout with the flag set to true, whereas TagsActivity builds its
        // adapter with false.
        mTagAdapter = new TagAdapter(R.layout.list_item_tag_with_border, true);
        mTagAdapter.setItemListener(this);
        // TagManager is reached through the activity's application, so the dialog must be attached
        // to an activity at this point.
        mTagManager = ((BriviRioApplication)getActivity().getApplication()).getCoreService().getTagManager();
    }

    @Nullable
    @Override
    protected View initContentView() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RecyclerView recyclerView = (RecyclerView) layoutInflater.inflate(R.layout.content_dialog_tags, null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(mTagAdapter);

        // Defaults are seeded only when no tags exist, as in TagsActivity.onResume.
        if(mTagManager.noTags()) {
            mTagManager.initDefaults();
        }

        List<Tag> tags = mTagManager.loadTags();
        ArrayList<Object> adapterData = new ArrayList<>(tags);
        // The AddModel entry is appended after the tags, so the add row comes last.
        adapterData.add(new TagAdapter.AddModel());
        mTagAdapter.setData(adapterData);

        return recyclerView;
    }

    @Override
    protected Bundle buildData(View dialog) {
        return null;
    }

    @Override
    public void onTagDeleteClick(Tag tag) {

    }

    @Override
    public void onTagAddClick() {
        mTagAddDialog = TagAddDialog.newInstance(REQ_CODE_ADD_TAG);
        // Makes this fragment the add dialog's target fragment.
        mTagAddDialog.setTargetFragment(this, 44);
        mTagAddDialog.show(getFragmentManager(), null);
    }

    @Override
    public void onItemClick(Tag tag) {
        Bundle result = new Bundle();
        result.putSerializable(ARG_KEY_SELECTED_TAG, tag);
        closeWithData(result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle otherData) {

    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle otherData) {
        // The first button only closes the add dialog; nothing is stored.
        if(mTagAddDialog != null) {
            mTagAddDialog.dismiss();
        }
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle otherData) {

        if(mTagAddDialog != null) {
            mTagAddDialog.dismiss();
        }

        // The name arrives in the callback's data under "arg_key_tag_new_text".
        String newText = otherData.getString("arg_key_tag_new_text");
        if (!mTagManager.hasTag(newText)) {
            Tag tag = mTagManager.addNew(newText);
            // The whole list is rebuilt from storage with the add row appended again. onItemClick
            // then chooses the new tag, which closes this dialog with it.
            List<Tag> tags = mTagManager.loadTags();
            ArrayList<Object> adapterData = new ArrayList<>(tags);
            adapterData.add(new TagAdapter.AddModel());
            mTagAdapter.setData(adapterData);
            onItemClick(tag);
        } else {
            TagAddErrorDialog addErrorDialog = TagAddErrorDialog.newInstance(newText, REQUEST_CODE_TAG_ADD_ERROR_DIALOG);
            // Uses the child fragment manager because the error dialog is shown from inside this
            // dialog.
            addErrorDialog.show(getChildFragmentManager(), null);
        }
    }

}
