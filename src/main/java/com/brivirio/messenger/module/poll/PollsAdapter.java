/*
 * Renders a mixed list of String section headers and Poll rows, choosing the view type by whether
 * an item is a String. Poll rows show the title, the chat name, the vote count against bubble
 * membership, option flags and a finished or stopped label, all looked up through PollManager.
 * Taps go to an OnPollClickListener: they either toggle a selection or open the poll, depending on
 * the multi-choice flag. The checked state comes from a selection list set by the owning screen.
 */
package com.brivirio.messenger.module.poll;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Poll;
import com.brivirio.messenger.common.db.PollStatus;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.core.manager.PollManager;
import com.brivirio.messenger.module.chat.MessageCheckedLayout;

import java.text.MessageFormat;
import java.util.List;

import org.slf4j.Logger;

class PollsAdapter extends ArrayRecyclerAdapter<Object, RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_VOTE = 1;
    private Logger logger = LoggerProvider.getLogger(getClass());

    /**
     * The caller owns this list and it is read on each bind; null leaves every row unchecked.
     */
    private List<Poll> mSelectedPolls;
    /**
     * While true, a tap reports onPollChecked instead of onPollClick.
     */
    private boolean mIsMultiChoiceMode;
    private DesignType mDesignType;
    private OnPollClickListener mOnPollClickListener;
    private PollManager mPollManager;

    public PollsAdapter(final List<Object> data, final DesignType designType) {
        super(data);
        mDesignType = designType;
        mPollManager = BriviRioApplication.getInstance().getCoreService().getPollManager();
    }

    public void setOnPollClickListener(final OnPollClickListener onPollClickListener) {
        mOnPollClickListener = onPollClickListener;
    }

    public void setSelectedPolls(final List<Poll> selectedPolls) {
        mSelectedPolls = selectedPolls;
    }

    public boolean isMultiChoiceModeEnabled() {
        return mIsMultiChoiceMode;
    }

    public void setMultiChoiceMode(boolean isMultiChoiceMode) {
        mIsMultiChoiceMode = isMultiChoiceMode;
    }

    /**
     * Any String item is a header; every other item is treated as a Poll and is cast to Poll in
     * onBindViewHolder.
     */
    @Override
    public int getItemViewType(final int position) {
        final Object item = getItemAtPosition(position);

        if (item instanceof String) {
            return TYPE_HEADER;
        } else {
            return TYPE_VOTE;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        switch (viewType) {
            case TYPE_HEADER:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_vote_header, parent, false));
            case TYPE_VOTE:
                return new PollViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_vote, parent, false));
            default:
                // Not reached for the two types that getItemViewType returns.
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Object item = getItemAtPosition(position);
        final int viewType = getItemViewType(position);

        switch (viewType) {
            case TYPE_HEADER:
                bindHeader((HeaderViewHolder) holder, (String) item);
                break;
            case TYPE_VOTE:
                bindVote((PollViewHolder) holder, (Poll) item);
                break;
        }
    }

    private void bindHeader(final HeaderViewHolder holder, final String header) {
        final Context context = holder.itemView.getContext();

        // Only the BUSINESSV2 design forces black header text; other designs keep the layout's
        // color.
        if (DesignType.BUSINESSV2.equals(mDesignType)) {
            holder.header.setTextColor(ContextCompat.getColor(context, android.R.color.black));
        }

        holder.header.setText(header);
    }

    private void bindVote(final PollViewHolder holder, final Poll poll) {
        final Context context = holder.itemView.getContext();
        final Bubble bubble = mPollManager.findBubbleForPoll(poll);

        ((MessageCheckedLayout) holder.itemView).setColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.colorPrimaryDark));

        // The checked state is set on every bind because row views are recycled between polls.
        if (mSelectedPolls != null) {
            ((Checkable) holder.itemView).setChecked(mSelectedPolls.contains(poll));
        } else {
            ((Checkable) holder.itemView).setChecked(false);
        }

        // Every long press is consumed, so no plain click follows it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (mOnPollClickListener != null) {
                    mOnPollClickListener.onPollLongClick(poll);
                }

                return true;
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode flag is read when the tap happens, not at bind time, so switching modes
                // takes effect without a rebind.
                if (mIsMultiChoiceMode) {
                    mOnPollClickListener.onPollChecked(poll);
                } else {
                    mOnPollClickListener.onPollClick(poll);
                }
            }
        });


        // When no bubble is found for the poll, the listeners above are already attached but the
        // text fields are not filled.
        if (bubble == null) {
            System.out.println();
            logger.error("Poll without bubble,  {}", poll);
            return;
        }

        final Bubble parent = bubble.getParent();
        final String chatName;

        // A child chat reads "Parent - Child"; a top-level bubble reads its own name followed by
        // the main-chat label.
        if (parent != null) {
            chatName = MessageFormat.format("{0} - {1}", parent.getName(), bubble.getName());
        } else {
            chatName = MessageFormat.format("{0} - {1}", bubble.getName(), holder.itemView.getContext().getString(R.string.main_chat));
        }

        holder.voteName.setText(poll.getTitle());
        holder.voteChat.setText(chatName);
        // Votes cast over member count, e.g. "4 / 12" for four votes in a twelve-member bubble.
        holder.voteCounter.setText(MessageFormat.format("{0} / {1}", poll.getTotalVoteCount(), bubble.getBubbleMemberList().size()));
        // Adds one "- label" line for each enabled flag, with a newline after the anonymous and
        // multi-answer lines; with all three flags off the string is empty.
        final String info
                = (poll.getAnonymous() ? ("- " + context.getString(R.string.anonymous_vote)) : "") + (poll.getAnonymous() ? "\n" : "")
                + (poll.getMultiAnswers() ? ("- " + context.getString(R.string.allow_multiple_options)) : "") + (poll.getMultiAnswers() ? "\n" : "")
                + (poll.getCustomAnswer() ? ("- " + context.getString(R.string.allow_other_to_add_options)) : "");

        holder.pollInfo.setText(info);
        // Hidden when nothing but newlines remains, which covers the all-flags-off case.
        holder.pollInfo.setVisibility(TextUtils.isEmpty(info.replaceAll("\n", "")) ? View.GONE : View.VISIBLE);
        // This value is provisional; the isFinished branch below sets the final visibility and
        // text.
        holder.voteDone.setVisibility(PollStatus.STOPPED.equals(poll.getStatus()) ? View.VISIBLE : View.GONE);

        if (mPollManager.isFinished(poll)) {
            holder.voteDone.setVisibility(View.VISIBLE);
            String status;

            if (mPollManager.isStoppedManually(poll)) {
                status = context.getString(R.string.stopped_manually);
            } else {
                status = context.getString(R.string.finished);
            }

            holder.voteDone.setText(status);
        } else {
            holder.voteDone.setVisibility(View.GONE);
        }
    }
}
