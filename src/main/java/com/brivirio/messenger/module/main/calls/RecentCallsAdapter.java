package com.brivirio.messenger.module.main.calls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.CallStatus;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.core.CallPair;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.module.main.OnBubbleClickListener;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.DateTimeUtils;
import com.brivirio.messenger.utils.StringUtils;

import java.util.List;
import java.util.Locale;

/**
 * Rows of the recent calls list, one per CallPair: the contact's avatar, name (with the number of
 * folded calls), the direction and time of the latest call, and a button to call back. Row views
 * are built in code.
 * <p>
 * A tap on the row opens the call details, or toggles the row while selecting; a long press
 * starts selecting. A tap on the avatar or the name goes to the contact's chat bubble through
 * the OnBubbleClickListener.
 */
public class RecentCallsAdapter extends ArrayRecyclerAdapter<CallPair, RecentCallsAdapter.CallViewHolder> {

    public enum CallAction {
        CHECK
    }

    public interface Listener {

        void onCallClick(Contact contact);

        void onClick(CallPair call);

        void onLongClick(CallPair call);

        void onCallAction(CallPair callPair, CallAction callAction);
    }

    private static final int AVATAR_DP = 44;

    private final BubbleManager mBubbleManager;
    private final OnBubbleClickListener mOnBubbleClickListener;
    private Listener mListener;
    private List<CallPair> mSelectedCalls;
    private boolean mMultiChoiceMode;
    private boolean mCheckEnabled;

    public RecentCallsAdapter(List<CallPair> items, BubbleManager bubbleManager,
                              OnBubbleClickListener onBubbleClickListener) {
        super(items);
        mBubbleManager = bubbleManager;
        mOnBubbleClickListener = onBubbleClickListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The list of selected pairs; kept by reference, the caller changes it.
     */
    public void setSelectedCalls(List<CallPair> selectedCalls) {
        mSelectedCalls = selectedCalls;
    }

    public boolean isMultiChoiceMode() {
        return mMultiChoiceMode;
    }

    public void setMultiChoiceMode(boolean multiChoiceMode) {
        mMultiChoiceMode = multiChoiceMode;
    }

    /**
     * Shows the check boxes.
     */
    public void setCheckEnabled(boolean checkEnabled) {
        mCheckEnabled = checkEnabled;
    }

    @Override
    public CallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CallViewHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(final CallViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        final CallPair callPair = getItemAtPosition(position);
        final Call call = callPair.getCall();
        final Contact contact = call.getContact();

        // Name, with the number of calls folded into this row.
        String name = ContactsUtil.getContactName(contact);
        int count = 1 + (callPair.getDuplicates() != null ? callPair.getDuplicates().size() : 0);
        holder.name.setText(count > 1 ? String.format(Locale.getDefault(), "%s (%d)", name, count) : name);

        // Avatar or initial.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        holder.avatar.setBackground(circle);
        String avatarUrl = contact != null ? contact.getAvatarUrl() : null;
        if (StringUtils.isNotBlank(avatarUrl)) {
            holder.initial.setVisibility(View.GONE);
            BriviRioApplication.getImageLoader().displayImage(avatarUrl, holder.avatar, new ImageSize(128, 128));
        } else {
            holder.avatar.setImageDrawable(null);
            holder.initial.setText(TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault()));
            holder.initial.setVisibility(View.VISIBLE);
        }

        // Direction, coloured by the outcome.
        boolean outgoing = Boolean.TRUE.equals(call.getInitiator());
        holder.direction.setImageResource(outgoing ? R.drawable.ic_type_outcoming : R.drawable.ic_type_incoming);
        if (CallStatus.SUCCESS.equals(call.getStatus())) {
            holder.direction.setColorFilter(ContextCompat.getColor(context, R.color.verified_success));
        } else if (CallStatus.MISSED.equals(call.getStatus())) {
            holder.direction.setColorFilter(Color.parseColor("#fc3a2f"));
        } else {
            holder.direction.setColorFilter(Color.parseColor("#727272"));
        }
        String time = call.getStart() != null ? DateTimeUtils.getFormatInterval(call.getStart()) : "";
        holder.info.setText(context.getString(outgoing ? R.string.call_outgoing : R.string.call_incoming)
                + (TextUtils.isEmpty(time) ? "" : ", " + time));

        // Selection.
        holder.check.setVisibility(mCheckEnabled ? View.VISIBLE : View.GONE);
        holder.check.setChecked(mSelectedCalls != null && mSelectedCalls.contains(callPair));
        holder.check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onCallAction(callPair, CallAction.CHECK);
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) {
                    return;
                }
                if (mMultiChoiceMode) {
                    mListener.onCallAction(callPair, CallAction.CHECK);
                } else {
                    mListener.onClick(callPair);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    mListener.onLongClick(callPair);
                }
                return true;
            }
        });
        holder.callButton.setVisibility(mMultiChoiceMode ? View.GONE : View.VISIBLE);
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null && contact != null) {
                    mListener.onCallClick(contact);
                }
            }
        });
        holder.avatarContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bubble bubble = findBubble(contact);
                if (bubble != null && !mMultiChoiceMode && mOnBubbleClickListener != null) {
                    mOnBubbleClickListener.onBubbleAvatarClick(bubble);
                }
            }
        });
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bubble bubble = findBubble(contact);
                if (mMultiChoiceMode) {
                    holder.itemView.performClick();
                } else if (bubble != null && mOnBubbleClickListener != null) {
                    mOnBubbleClickListener.onBubbleClick(bubble);
                }
            }
        });
    }

    /**
     * The one-to-one chat with the contact; it is created (hidden) if there is none yet.
     */
    private Bubble findBubble(Contact contact) {
        if (contact == null || mBubbleManager == null) {
            return null;
        }
        return mBubbleManager.getOrCreateMainSingle(contact, false);
    }

    static class CallViewHolder extends RecyclerView.ViewHolder {

        final FrameLayout avatarContainer;
        final ImageView avatar;
        final TextView initial;
        final TextView name;
        final ImageView direction;
        final TextView info;
        final CheckBox check;
        final ImageButton callButton;

        CallViewHolder(Context context) {
            super(new LinearLayout(context));
            float density = context.getResources().getDisplayMetrics().density;
            int padding = (int) (12 * density);
            int avatarSize = (int) (AVATAR_DP * density);

            LinearLayout root = (LinearLayout) itemView;
            root.setOrientation(LinearLayout.HORIZONTAL);
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.setPadding(padding, padding / 2, padding, padding / 2);
            root.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            check = new CheckBox(context);
            root.addView(check, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            avatarContainer = new FrameLayout(context);
            avatar = new ImageView(context);
            avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatar.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
            avatar.setClipToOutline(true);
            avatarContainer.addView(avatar, new FrameLayout.LayoutParams(avatarSize, avatarSize));
            initial = new TextView(context);
            initial.setGravity(Gravity.CENTER);
            initial.setTextColor(Color.WHITE);
            avatarContainer.addView(initial, new FrameLayout.LayoutParams(avatarSize, avatarSize));
            root.addView(avatarContainer, new LinearLayout.LayoutParams(avatarSize, avatarSize));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(padding, 0, padding, 0);
            name = new TextView(context);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            LinearLayout infoRow = new LinearLayout(context);
            infoRow.setOrientation(LinearLayout.HORIZONTAL);
            infoRow.setGravity(Gravity.CENTER_VERTICAL);
            direction = new ImageView(context);
            int iconSize = (int) (14 * density);
            infoRow.addView(direction, new LinearLayout.LayoutParams(iconSize, iconSize));
            info = new TextView(context);
            info.setSingleLine(true);
            info.setPadding((int) (4 * density), 0, 0, 0);
            infoRow.addView(info);
            texts.addView(infoRow);
            root.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            callButton = new ImageButton(context);
            callButton.setBackgroundColor(Color.TRANSPARENT);
            callButton.setImageResource(R.drawable.ic_phone_normal_vector);
            root.addView(callButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
