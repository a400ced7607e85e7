/*
 * Lists archived bubbles and lets the user open or delete them. onCreate loads the archived
 * bubbles from the BubbleManager, hands them to an ArchiveAdapter in a vertical list and registers
 * click handlers. A tap on a row or its avatar opens ArchiveBubbleActivity for that bubble id, and
 * a long press opens a delete dialog. onButtonTwoClick handles that dialog's result by removing
 * the bubble from the archive and reloading the list.
 */
package com.brivirio.messenger.module.archive;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.module.main.BubbleDeleteDialog;
import com.brivirio.messenger.module.main.OnBubbleClickListener;
import com.brivirio.messenger.utils.StyleUtils;

import java.util.List;

public class ArchiveActivity extends BaseActivity implements AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * Tags the delete dialog so onButtonTwoClick can tell its result from that of other dialogs.
     */
    private static final int REQUEST_CODE_BUBBLE_DELETE_DIALOG = 1;
    @Bind(R.id.recyclerView)
    protected RecyclerView mRecyclerView;
    @Bind(R.id.emptyView)
    protected TextView mEmptyView;
    private BubbleManager mBubbleManager;
    private ArchiveAdapter mAdapter;
    /**
     * The list passed to the adapter; onButtonTwoClick refills this same object in place rather
     * than assigning a new list.
     */
    private List<Bubble> mBubbles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        ButterKnife.bind(this);
        initActionBar(true);
        setTitle(R.string.title_archive);
        mBubbleManager = getCoreService().getBubbleManager();

        mBubbles = mBubbleManager.getArchivedBubbles();

        mAdapter = new ArchiveAdapter(mBubbles);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setAdapter(mAdapter);

        // Must come after the adapter is set up, since visibility comes from its item count: zero
        // items show the empty text and any items hide it.
        initEmptyView();

        mAdapter.setOnBubbleClickListener(new OnBubbleClickListener() {
            @Override
            public void onBubbleClick(Bubble bubble) {
                Intent intent = ArchiveBubbleActivity.prepareFor(ArchiveActivity.this, bubble.getId());
                startActivity(intent);
            }

            @Override
            public void onBubbleAvatarClick(Bubble bubble) {
                Intent intent = ArchiveBubbleActivity.prepareFor(ArchiveActivity.this, bubble.getId());
                startActivity(intent);
            }

            @Override
            public void onBubbleLongClick(Bubble bubble) {
                showDeleteDialog(bubble);
            }

            @Override
            public void onCallClick(Contact contact) {
                // do nothing
            }
        });

        StyleUtils.applyCommonTextColor(getDesignType(), mEmptyView);
    }

    private void initEmptyView() {
        mEmptyView.setVisibility(mAdapter.getItemCount() > 0 ? View.INVISIBLE : View.VISIBLE);
    }

    private void showDeleteDialog(Bubble bubble) {
        // Passes the bubble, the request code and the saved-chat message string to the dialog.
        BubbleDeleteDialog dialog = BubbleDeleteDialog.newInstance(bubble, REQUEST_CODE_BUBBLE_DELETE_DIALOG, R.string.bubble_delete_saved_chat);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle arguments) {
        if (requestCode == REQUEST_CODE_BUBBLE_DELETE_DIALOG) {
            // Reads back the bubble stored in the dialog arguments under arg_key_bubble. The
            // archive is then reloaded from the manager rather than one row being removed, so the
            // list matches what the manager now holds.
            Bubble bubble = (Bubble) arguments.getSerializable("arg_key_bubble");
            mBubbleManager.removeArchived(bubble);
            mBubbles.clear();
            mBubbles.addAll(mBubbleManager.getArchivedBubbles());
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle arguments) {
        // do nothing
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle arguments) {
        // do nothing
    }
}
