/*
 * Maps a subclass's description of sections (section count, items per section, optional header and
 * footer) onto flat RecyclerView adapter positions. The section layout is worked out lazily by
 * buildSectionIndexIfNeeded and cached in mSections until a data change clears it. Every view type
 * packs a base type (item, header, ghost header, footer) with a subclass user type, so
 * onCreateViewHolder and onBindViewHolder can route each row to the matching subclass hook. The
 * position helpers translate in both directions between adapter positions and section and item
 * indices, and StickyHeaderLayoutManager reads them to pick the header to pin.
 */
package com.brivirio.messenger.common.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of sections, each made of an optional header, its items and
 * an optional footer. Subclasses describe the sections and create and bind the section parts;
 * adapter positions are worked out here.
 * <p>
 * A section with a header takes two adapter positions before its items: the header itself and an
 * empty, zero-height "ghost header" row that keeps the section's place in the flow while the
 * header is pinned by {@link StickyHeaderLayoutManager}. So with sections of 3 and 2 items, all
 * with headers, the third section's header is at 3 + 2 + 2 * 2 = 9.
 * <p>
 * View types handed to the subclass (itemType, headerType, ...) are the values returned by the
 * getSection...UserType methods, 0 by default.
 */
public abstract class SectioningAdapter extends RecyclerView.Adapter<SectioningAdapter.ViewHolder> {

    /**
     * Base types live in the low byte of each view type, so they must stay within 0 to 255.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_GHOST_HEADER = 3;

    public static final int NO_POSITION = RecyclerView.NO_POSITION;

    // The base type is kept in the low byte of a view type, the subclass's user type above it.
    private static final int BASE_TYPE_MASK = 0xFF;
    /**
     * Example: a header with user type 5 gets view type (5 << 8) | 1 = 1281; 1281 & 0xFF gives
     * base 1 and 1281 >> 8 gives user type 5 again.
     */
    private static final int USER_TYPE_SHIFT = 8;

    /**
     * Layout of one section in adapter positions.
     */
    private static class SectionInfo {
        /**
         * First adapter position of the section: its header if it has one, otherwise its first
         * item or footer.
         */
        int adapterPosition;
        int numberOfItems;
        /**
         * Rows the section takes in the adapter: items, plus 2 for header and ghost header, plus 1
         * for a footer.
         */
        int length;
        boolean hasHeader;
        boolean hasFooter;
    }

    /**
     * Null means the layout is stale; every reader calls buildSectionIndexIfNeeded first, and that
     * rebuilds it.
     */
    private List<SectionInfo> mSections;
    /**
     * Section index for every adapter position, so finding a row's section costs one array read;
     * its length equals mTotalNumberOfItems.
     */
    private int[] mSectionIndicesByAdapterPosition;
    private int mTotalNumberOfItems;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Both fields are set by onBindViewHolder just before the subclass bind hook runs.
         */
        private int mSection;
        private int mNumberOfItemsInSection;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The section this holder was last bound for.
         */
        public int getSection() {
            return mSection;
        }

        public int getNumberOfItemsInSection() {
            return mNumberOfItemsInSection;
        }

        /**
         * One of TYPE_ITEM, TYPE_HEADER, TYPE_FOOTER, TYPE_GHOST_HEADER.
         */
        public int getItemViewBaseType() {
            // The view type is the one RecyclerView recorded for this holder, so the base type
            // matches the row the holder was created for.
            return unmaskBaseViewType(getItemViewType());
        }

        /**
         * The type chosen by the subclass for this row.
         */
        public int getItemViewUserType() {
            return unmaskUserViewType(getItemViewType());
        }

        public boolean isHeader() {
            return false;
        }

        public boolean isGhostHeader() {
            return false;
        }

        public boolean isFooter() {
            return false;
        }
    }

    public static class ItemViewHolder extends ViewHolder {
        /**
         * Index within the section's items, excluding header and ghost header rows; written by
         * onBindViewHolder.
         */
        private int mPositionInSection;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public int getPositionInSection() {
            return mPositionInSection;
        }
    }

    public static class HeaderViewHolder extends ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public boolean isHeader() {
            return true;
        }
    }

    public static class GhostHeaderViewHolder extends ViewHolder {
        public GhostHeaderViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public boolean isGhostHeader() {
            return true;
        }
    }

    public static class FooterViewHolder extends ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public boolean isFooter() {
            return true;
        }
    }

    /**
     * A plain notifyDataSetChanged (or a structural range change) also makes the section layout be
     * worked out again on next use.
     */
    private final RecyclerView.AdapterDataObserver mSectionsObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // Clearing the cache is enough; the next call that needs positions rebuilds it.
            mSections = null;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            mSections = null;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            mSections = null;
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            mSections = null;
        }
    };

    /**
     * The observer is registered only once the adapter is set on a list, so that callers can still
     * call setHasStableIds after constructing it, which an adapter with observers refuses.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Dropped on attach as well, so a layout worked out before the adapter was placed on this
        // list is not reused.
        mSections = null;
        registerAdapterDataObserver(mSectionsObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Unregistered before super so no change notification reaches the observer once detaching
        // has begun.
        unregisterAdapterDataObserver(mSectionsObserver);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    // ----- what subclasses describe -----

    public int getNumberOfSections() {
        // The describing methods default to an empty adapter: no sections, no items, no headers or
        // footers, user type 0.
        return 0;
    }

    public int getNumberOfItemsInSection(int sectionIndex) {
        return 0;
    }

    public boolean doesSectionHaveHeader(int sectionIndex) {
        return false;
    }

    public boolean doesSectionHaveFooter(int sectionIndex) {
        return false;
    }

    public int getSectionHeaderUserType(int sectionIndex) {
        return 0;
    }

    public int getSectionFooterUserType(int sectionIndex) {
        return 0;
    }

    public int getSectionItemUserType(int sectionIndex, int itemIndex) {
        return 0;
    }

    /**
     * The create methods default to null, so a subclass that reports items, headers or footers
     * overrides the matching method.
     */
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemUserType) {
        return null;
    }

    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerUserType) {
        return null;
    }

    public FooterViewHolder onCreateFooterViewHolder(ViewGroup parent, int footerUserType) {
        return null;
    }

    /**
     * The ghost header row is empty and of zero height; the pinned header is drawn in its place.
     */
    public GhostHeaderViewHolder onCreateGhostHeaderViewHolder(ViewGroup parent) {
        View ghostView = new View(parent.getContext());
        // Zero height makes the ghost row take no space in the flow.
        ghostView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return new GhostHeaderViewHolder(ghostView);
    }

    public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex, int itemUserType) {
    }

    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex, int headerUserType) {
    }

    public void onBindFooterViewHolder(FooterViewHolder viewHolder, int sectionIndex, int footerUserType) {
    }

    public void onBindGhostHeaderViewHolder(GhostHeaderViewHolder viewHolder, int sectionIndex) {
    }

    // ----- change notification -----

    /**
     * Call after any change of the sections: the section layout is worked out again and every row
     * is rebound.
     */
    public void notifyAllSectionsDataSetChanged() {
        // Cleared before notifying so that getItemCount, when RecyclerView calls it for the
        // change, already sees the new layout.
        mSections = null;
        notifyDataSetChanged();
    }

    /**
     * Rebinds one item row. The number of sections and items must be unchanged.
     */
    public void notifySectionItemChanged(int sectionIndex, int itemIndex) {
        // The existing layout is used; it is rebuilt here only when no layout is cached.
        buildSectionIndexIfNeeded();
        if (sectionIndex < 0 || sectionIndex >= mSections.size()) {
            throw new IndexOutOfBoundsException("sectionIndex " + sectionIndex + " of " + mSections.size());
        }
        SectionInfo section = mSections.get(sectionIndex);
        if (itemIndex < 0 || itemIndex >= section.numberOfItems) {
            throw new IndexOutOfBoundsException("itemIndex " + itemIndex + " of " + section.numberOfItems);
        }
        // The position skips the header and ghost header rows when the section has them.
        notifyItemChanged(getAdapterPositionForSectionItem(sectionIndex, itemIndex));
    }

    /**
     * Rebinds the header of a section, if it has one.
     */
    public void notifySectionHeaderChanged(int sectionIndex) {
        int position = getAdapterPositionForSectionHeader(sectionIndex);
        // Sections without a header, or indices out of range, lead to no notification at all.
        if (position != NO_POSITION) {
            notifyItemChanged(position);
        }
    }

    // ----- positions -----

    public int getSectionForAdapterPosition(int adapterPosition) {
        buildSectionIndexIfNeeded();
        // Out of range, including any position when there are no sections, returns NO_POSITION
        // instead of throwing.
        if (adapterPosition < 0 || adapterPosition >= mTotalNumberOfItems) {
            return NO_POSITION;
        }
        return mSectionIndicesByAdapterPosition[adapterPosition];
    }

    public int getPositionOfItemInSection(int sectionIndex, int adapterPosition) {
        buildSectionIndexIfNeeded();
        SectionInfo section = mSections.get(sectionIndex);
        // Items start after the header and the ghost header; with a headed section at 5, adapter
        // position 8 is item 1.
        int first = section.adapterPosition + (section.hasHeader ? 2 : 0);
        return adapterPosition - first;
    }

    public int getAdapterPositionForSectionHeader(int sectionIndex) {
        buildSectionIndexIfNeeded();
        if (sectionIndex < 0 || sectionIndex >= mSections.size()) {
            return NO_POSITION;
        }
        SectionInfo section = mSections.get(sectionIndex);
        // A section's header, when present, is always its first position.
        return section.hasHeader ? section.adapterPosition : NO_POSITION;
    }

    public int getAdapterPositionForSectionGhostHeader(int sectionIndex) {
        int header = getAdapterPositionForSectionHeader(sectionIndex);
        // The ghost header is always the row right after its header.
        return header == NO_POSITION ? NO_POSITION : header + 1;
    }

    public int getAdapterPositionForSectionFooter(int sectionIndex) {
        buildSectionIndexIfNeeded();
        if (sectionIndex < 0 || sectionIndex >= mSections.size()) {
            return NO_POSITION;
        }
        SectionInfo section = mSections.get(sectionIndex);
        // The footer is the section's last row; a headed section at 5 with 2 items and a footer
        // has length 5, so its footer is at 9.
        return section.hasFooter ? section.adapterPosition + section.length - 1 : NO_POSITION;
    }

    public int getAdapterPositionForSectionItem(int sectionIndex, int itemIndex) {
        buildSectionIndexIfNeeded();
        SectionInfo section = mSections.get(sectionIndex);
        // The item index is not checked here; an index past the section's items gives a position
        // in the next rows.
        return section.adapterPosition + (section.hasHeader ? 2 : 0) + itemIndex;
    }

    public int getItemViewBaseType(int adapterPosition) {
        return unmaskBaseViewType(getItemViewType(adapterPosition));
    }

    public static int unmaskBaseViewType(int viewType) {
        // The low byte holds the base type.
        return viewType & BASE_TYPE_MASK;
    }

    public static int unmaskUserViewType(int viewType) {
        // The arithmetic shift keeps a negative user type's sign, so negative user types also
        // survive a round trip.
        return viewType >> USER_TYPE_SHIFT;
    }

    private static int maskViewType(int baseType, int userType) {
        // Shifting the user type leaves the low byte zero, so the OR cannot mix it with the base
        // type.
        return (userType << USER_TYPE_SHIFT) | baseType;
    }

    /**
     * Runs in two passes: first each section's start and length from the subclass callbacks, then
     * the position-to-section table. Sections of 3 items with a header and 2 items with none give
     * starts 0 and 5 and a total of 7.
     */
    private void buildSectionIndexIfNeeded() {
        if (mSections != null) {
            return;
        }
        List<SectionInfo> sections = new ArrayList<>();
        int position = 0;
        int numberOfSections = getNumberOfSections();
        for (int s = 0; s < numberOfSections; s++) {
            SectionInfo info = new SectionInfo();
            info.adapterPosition = position;
            info.hasHeader = doesSectionHaveHeader(s);
            info.hasFooter = doesSectionHaveFooter(s);
            info.numberOfItems = getNumberOfItemsInSection(s);
            // Header and ghost header take two rows together; a footer takes one.
            info.length = info.numberOfItems + (info.hasHeader ? 2 : 0) + (info.hasFooter ? 1 : 0);
            position += info.length;
            sections.add(info);
        }
        mTotalNumberOfItems = position;
        // A zero total gives an empty table, and every range check then fails.
        mSectionIndicesByAdapterPosition = new int[position];
        for (int s = 0; s < sections.size(); s++) {
            SectionInfo info = sections.get(s);
            for (int i = 0; i < info.length; i++) {
                mSectionIndicesByAdapterPosition[info.adapterPosition + i] = s;
            }
        }
        // Assigned last, so if a subclass callback throws partway, mSections stays null and the
        // next call starts again.
        mSections = sections;
    }

    // ----- RecyclerView.Adapter -----

    @Override
    public int getItemCount() {
        // RecyclerView asks for the count before binding, so this is usually where the layout is
        // rebuilt after a change.
        buildSectionIndexIfNeeded();
        return mTotalNumberOfItems;
    }

    @Override
    public int getItemViewType(int position) {
        buildSectionIndexIfNeeded();
        // Unlike the position helpers, an out-of-range position throws here.
        if (position < 0 || position >= mTotalNumberOfItems) {
            throw new IndexOutOfBoundsException("position " + position + " of " + mTotalNumberOfItems);
        }
        int sectionIndex = mSectionIndicesByAdapterPosition[position];
        SectionInfo section = mSections.get(sectionIndex);
        // Offset of the row within its section.
        int local = position - section.adapterPosition;
        if (section.hasHeader) {
            if (local == 0) {
                // Only headers, footers and items carry a user type; the ghost header always uses
                // user type 0.
                return maskViewType(TYPE_HEADER, getSectionHeaderUserType(sectionIndex));
            }
            if (local == 1) {
                return maskViewType(TYPE_GHOST_HEADER, 0);
            }
            // After removing the two header rows, local counts from the first item.
            local -= 2;
        }
        // With the header rows removed, the footer sits at offset numberOfItems; for 2 items the
        // offsets are 0 and 1, then 2 for the footer.
        if (section.hasFooter && local == section.numberOfItems) {
            return maskViewType(TYPE_FOOTER, getSectionFooterUserType(sectionIndex));
        }
        return maskViewType(TYPE_ITEM, getSectionItemUserType(sectionIndex, local));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Creation needs only the view type, as the section is not known until bind.
        int userType = unmaskUserViewType(viewType);
        switch (unmaskBaseViewType(viewType)) {
            case TYPE_HEADER:
                return onCreateHeaderViewHolder(parent, userType);
            case TYPE_GHOST_HEADER:
                return onCreateGhostHeaderViewHolder(parent);
            case TYPE_FOOTER:
                return onCreateFooterViewHolder(parent, userType);
            case TYPE_ITEM:
            // Unknown base types are created as items.
            default:
                return onCreateItemViewHolder(parent, userType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        buildSectionIndexIfNeeded();
        // The table is indexed directly; the position comes from RecyclerView and is expected to
        // lie within getItemCount.
        int sectionIndex = mSectionIndicesByAdapterPosition[position];
        SectionInfo section = mSections.get(sectionIndex);
        // Set before any subclass bind, so holder getters return this row's section while the bind
        // runs.
        holder.mSection = sectionIndex;
        holder.mNumberOfItemsInSection = section.numberOfItems;
        // The holder's view type came from getItemViewType when it was created, so the cast below
        // matches the holder the create method returned.
        int viewType = holder.getItemViewType();
        int userType = unmaskUserViewType(viewType);
        switch (unmaskBaseViewType(viewType)) {
            case TYPE_HEADER:
                onBindHeaderViewHolder((HeaderViewHolder) holder, sectionIndex, userType);
                break;
            case TYPE_GHOST_HEADER:
                onBindGhostHeaderViewHolder((GhostHeaderViewHolder) holder, sectionIndex);
                break;
            case TYPE_FOOTER:
                onBindFooterViewHolder((FooterViewHolder) holder, sectionIndex, userType);
                break;
            case TYPE_ITEM:
            default:
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // The item index is derived from the position, not stored, so it follows the
                // current section layout.
                int itemIndex = getPositionOfItemInSection(sectionIndex, position);
                itemHolder.mPositionInSection = itemIndex;
                onBindItemViewHolder(itemHolder, sectionIndex, itemIndex, userType);
                break;
        }
    }
}
