/*
 * Shows bubbles in a sectioned list grouped by first letter, where each row has a name, last info,
 * an avatar and a checkbox. setBubbles splits the list into Section objects, and the
 * SectioningAdapter callbacks read those sections for counts, headers and rows. Selection state
 * comes from a set held by reference and is read only when a row is bound. A checkbox click is
 * reported to BubbleListener with the bubble and its indices rather than changing the set here.
 * Header taps go to OnAlphabetOpenListener.
 */
package com.brivirio.messenger.module.bubbble.select;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.SectioningAdapter;
import com.brivirio.messenger.module.contact.OnAlphabetOpenListener;
import com.brivirio.messenger.module.contact.adapter.Section;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

class BubblesAdapter extends SectioningAdapter {

    /**
     * Only CHECK exists, and it is passed with every checkbox click.
     */
    public enum BubbleAction {
        CHECK,
    }

    public interface BubbleListener {
        void onBubbleActionClick(Bubble bubble, BubbleAction action, int sectionIndex, int itemIndex);
    }

    /**
     * View type of the checkbox row; getViewType always returns it, so every row is inflated from
     * list_item_bubble_type_check_box.
     */
    public final static int CONTACT_VIEW_BUB_CONTACT_CHECKBOX = 0;

    private final Logger logger = LoggerProvider.getLogger(getClass());

    /**
     * Rebuilt by setBubbles and read by every count and bind callback; getSections hands out this
     * same list rather than a copy.
     */
    private ArrayList<Section<Bubble>> sections = new ArrayList<>();
    private List<Bubble> mBubbles;
    private Context mContext;
    private final LayoutInflater mLayoutInflater;
    private BubbleListener mBubbleListener;
    private OnAlphabetOpenListener mOnAlphabetOpenListener;
    /**
     * Held by reference, not copied: changes made by the owner show up as checked states the next
     * time rows are bound.
     */
    private Set<Bubble> mSelectedBubbles;
    /**
     * When not blank, matches in bubble names are colored purple at bind time; setting it does not
     * rebind any row by itself.
     */
    private String mSearchQuery;

    /**
     * setBubbles runs before mContext is assigned, which works because grouping does not use the
     * context.
     */
    public BubblesAdapter(List<Bubble> bubbles, Context context) {
        setBubbles(bubbles);
        this.mContext = context;
        this.mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelectedBubbles(Set<Bubble> selectedBubbles) {
        mSelectedBubbles = selectedBubbles;
    }

    public	 void setBubbleListener(BubbleListener bubbleListener) {
        mBubbleListener = bubbleListener;
    }

    public void setOnAlphabetOpenListener(OnAlphabetOpenListener onAphabetOpenListener) {
        this.mOnAlphabetOpenListener = onAphabetOpenListener;
    }

    /**
     * Groups in one pass, starting a new section whenever a bubble's first letter differs from the
     * previous bubble's, so only adjacent bubbles share a section. Example: letters A, A, B, A
     * give three sections A(2), B(1), A(1), so data should already be ordered by that letter.
     */
    public void setBubbles(List<Bubble> data) {
        mBubbles = data;
        sections.clear();
        String currentFirstLetter = null;
        Section<Bubble> currentSection = null;
        for(Bubble b: data) {
            String firstLetter = ContactsUtil.extractFirstLetter(b);
            if (!firstLetter.equals(currentFirstLetter)) {
                if (currentSection != null) {
                    sections.add(currentSection);
                }
                currentFirstLetter = firstLetter;
                currentSection = new Section<>();
                currentSection.alpha = firstLetter;
            }
            if (currentSection != null) {
                currentSection.items.add(b);
            }
        }
        // the last section is only added here, after the loop
        if (currentSection != null)
            sections.add(currentSection);
        // Sections are rebuilt from scratch on each call, so every section is reported as changed.
        notifyAllSectionsDataSetChanged();
    }

    @Override
    public int getNumberOfSections() {
        return sections.size();
    }

    @Override
    public int getNumberOfItemsInSection(int sectionIndex) {
        return sections.get(sectionIndex).items.size();
    }

    @Override
    public boolean doesSectionHaveHeader(int sectionIndex) {
        // Every section gets a letter header and none gets a footer.
        return true;
    }

    @Override
    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_addressbook_header, parent, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(SectioningAdapter.HeaderViewHolder viewHolder, int sectionIndex, int headerType) {
        final Section<Bubble> section = sections.get(sectionIndex);

        final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

        holder.titleTextView.setText(section.alpha);

        // A tap on any header asks for the alphabet view, whichever letter the header shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnAlphabetOpenListener != null) {
                    mOnAlphabetOpenListener.onAlphabetNeedOpen();
                }
            }
        });
    }

    public void setSearchQuery(String query) {
        mSearchQuery = query;
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        // itemType is ignored; getViewType alone decides which holder is created.
        return createContactHolder(parent, getViewType());
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemType) {
        final Section<Bubble> section = sections.get(sectionIndex);

        // Only checkbox holders are filled; a holder of any other type is left as it is.
        if (viewHolder instanceof CheckBoxBubbleViewHolder) {
            CheckBoxBubbleViewHolder holder = (CheckBoxBubbleViewHolder)viewHolder;
            Bubble bubble = section.items.get(itemIndex);
            String shortName = BubbleUtils.getShortName(bubble);
            holder.statusView.setText(BubbleUtils.getLastInfo(mContext, bubble));

            String bubbleName = BubbleUtils.getBubbleName(bubble);

            // A bubble with no parent is labeled as the main chat. For example, the name Team
            // becomes "Team - " followed by the main_chat string.
            if (bubble.getParentId() == null) {
                bubbleName = MessageFormat.format("{0} - {1}",
                        bubbleName, mContext.getString(R.string.main_chat));
            }

            // The highlight is applied to the full label, including the main chat suffix.
            if (StringUtils.isNotBlank(mSearchQuery)) {
                int purple =  ContextCompat.getColor(mContext, R.color.briviRioPurple);
                Spannable spannable = StringUtils.getColoredTextSpannable(bubbleName, mSearchQuery, purple);
                holder.nameView.setText(spannable);
            } else {
                holder.nameView.setText(bubbleName);
            }
            // The placeholder is set first so that a reused holder does not keep an earlier
            // bubble's image.
            holder.avatarView
                    .setImageResource(R.drawable.ic_no_photo_purple_vector);

            // With an avatar URL, the image is loaded at 128x128 and the initials are hidden.
            // Without one, a colored circle is drawn and the short name is shown over it.
            if (bubble.getAvatarUrl() != null) {
                BriviRioApplication.getImageLoader().displayImage(
                        bubble.getAvatarUrl(),
                        holder.avatarView, false, null, new ImageSize(128, 128));
                holder.mContactShortNameView.setVisibility(View.GONE);
            } else {
                GradientDrawable background = ColorFilterUtil.getColoredCircle(mContext,
                        ContextCompat.getColor(mContext, R.color.colorPrimaryDark));
                holder.avatarView.setImageDrawable(background);
                holder.mContactShortNameView.setText(shortName);
                holder.mContactShortNameView.setVisibility(View.VISIBLE);
            }
            initCheckAction(bubble, holder, sectionIndex, itemIndex);
        }
    }

    /**
     * The checked state is recomputed on each bind, and a null set means nothing is checked. A
     * click only reports the bubble along with the section and item indices captured at bind time.
     */
    private void initCheckAction(final Bubble bubble, CheckBoxBubbleViewHolder holder, final int sectionIndex, final int itemIndex) {
        CheckBox checkBoxView = holder.checkBoxView;
        checkBoxView.setChecked(mSelectedBubbles != null &&
                mSelectedBubbles.contains(bubble));
        if (mBubbleListener != null) {
            checkBoxView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBubbleListener.onBubbleActionClick(bubble, BubbleAction.CHECK,
                            sectionIndex, itemIndex);
                }
            });
        }
    }

    /**
     * Maps a view type to a holder; only CONTACT_VIEW_BUB_CONTACT_CHECKBOX is handled.
     */
    private ItemViewHolder createContactHolder(ViewGroup parent, final int viewType) {

        switch (viewType) {
            case CONTACT_VIEW_BUB_CONTACT_CHECKBOX:
                final View contactCheckboxBubble = mLayoutInflater.inflate(R.layout.list_item_bubble_type_check_box, parent, false);
                return new CheckBoxBubbleViewHolder(contactCheckboxBubble);
            default:
                return null;
        }
    }

    public ArrayList<Section<Bubble>> getSections() {
        return sections;
    }

    /**
     * Holder for a letter header; its title view is looked up once, in the constructor.
     */
    public class HeaderViewHolder extends SectioningAdapter.HeaderViewHolder {
        public TextView titleTextView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView)itemView.findViewById(R.id.titleTextView);
        }
    }

    public int getViewType() {
        return CONTACT_VIEW_BUB_CONTACT_CHECKBOX;
    }
}
