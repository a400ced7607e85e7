/*
 * Opens one archived bubble by its id. It loads the bubble through the core service's bubble
 * manager, marks the bubble's unread messages as read, and hosts a ChatFragment for it. The action
 * bar shows the bubble's name as the title and, when the bubble has a parent, the parent's name as
 * the subtitle. Callers build the launching intent with prepareFor, which writes the only extra
 * that onCreate reads. onResume then pads the fragment's list so its first rows sit below the
 * title area.
 */
package com.brivirio.messenger.module.archive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.db.MessageStatus;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.ChatFragment;

import java.util.List;

/**
 * Activity that shows an archived bubble
 *
 */

public class ArchiveBubbleActivity extends BaseActivity {

    /**
     * Extra key for the bubble id, written by prepareFor and read back in onCreate.
     */
    private static final String ARG_BUBBLE_ID = "arg_archive_bubble_id";

    private BubbleManager mBubbleManager;

    private MessageManager mMessageManager;

    /**
     * Builds the intent that launches this activity for a bubble; the id must be one that the
     * bubble manager can load.
     */
    public static Intent prepareFor(Context context, long bubbleId) {
        Intent intent = new Intent(context, ArchiveBubbleActivity.class);
        intent.putExtra(ARG_BUBBLE_ID, bubbleId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_bubble_view);
        ButterKnife.bind(this);
        initActionBar(true);

        //init managers
        mBubbleManager = getCoreService().getBubbleManager();
        // Both managers must be set before the loading steps below, which use them.
        mMessageManager = getCoreService().getMessageManager();


        //load the bubble and show it to user
        long bubbleId = getIntent().getLongExtra(ARG_BUBBLE_ID, -1);
        // A missing extra makes the id -1, which is passed to load unchanged.
        Bubble bubble = mBubbleManager.load(bubbleId);
        //mark all messages from this bubble as read
        List<Message> bubbleMessages = mMessageManager.findUnreadMessagesByBubbleId(bubbleId);
        // The status check means only messages that are not yet READ are changed and written back
        // through update.
        for (Message bubbleMessage : bubbleMessages) {
            if(!MessageStatus.READ.equals(bubbleMessage.getStatus())) {
                bubbleMessage.setStatus(MessageStatus.READ);
                mMessageManager.update(bubbleMessage);
            }
        }

        // replace clears whatever fragment the container already holds, so the container keeps a
        // single ChatFragment even when onCreate runs again after the activity is recreated.
        FragmentManager fragmentManager = getSupportFragmentManager();
        ChatFragment chatFragment = ChatFragment.getInstance(bubble);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.fragmentContainer, chatFragment);
        ft.commit();

        // The subtitle is set only when a parent exists; otherwise it is left as it was.
        getSupportActionBar().setTitle(bubble.getName());
        if(bubble.getParent() != null) {
            getSupportActionBar().setSubtitle(bubble.getParent().getName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relies on the ChatFragment committed in onCreate being attached to the container by the
        // time the activity resumes.
        ChatFragment f = (ChatFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        //leave room above the list for the title
        RecyclerView chatList = f.getRecyclerView();
        if(chatList != null) {
            double titleSize = getResources().getDimension(R.dimen.history_title_size);
            // The top padding is the title size plus ten percent, rounded to whole pixels; for
            // example, a 40px title gives 40 + 4 = 44px.
            int paddingTop = (int) Math.round(titleSize + 0.1 * titleSize);
            f.getRecyclerView().setPadding(0, paddingTop, 0, 0);
            // With clipping off, rows scroll up through the padded area instead of being cut off
            // at its edge.
            chatList.setClipToPadding(false);
        }
    }
}
