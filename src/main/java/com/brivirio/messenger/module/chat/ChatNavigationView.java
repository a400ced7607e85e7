/*
 * Hosts a chat menu inside the end drawer: a header with the bubble's name and a RecyclerView of
 * ContextMenuItems, filled by setMenuContent. Each row is bound by the inner
 * ChatNavigationAdapter, which reads the current bubble for its checked state. Tapping a row
 * closes the end drawer, then reports the item and bubble to OnChatMenuListener. A compound row
 * also passes its new checked state; a simple row passes null. The drawer layout, the bubble and
 * the listener must all be set before rows are bound or tapped, because the handlers and the bind
 * code use them directly.
 */
package com.brivirio.messenger.module.chat;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.SettingsCompoundItemView;
import com.brivirio.messenger.common.ui.SettingsItemView;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

public class ChatNavigationView extends NavigationView {

	/**
	 * Used by every click handler here; setDrawerLayout must be called before the first tap, or
	 * closeDrawer is called on null.
	 */
	private DrawerLayout mDrawerLayout;
	/**
	 * Bubble from the latest setMenuContent call; binding reads it for the MUTE, MUTE_ALL and FIX
	 * states and passes it to the listener.
	 */
	private Bubble mBubble;

	protected TextView mMenuHeader;
	protected RecyclerView mMenuLayout;
	private ChatNavigationAdapter mChatNavigationAdapter;
	private View mTouchAreaView;

	@Nullable
	protected View mMenuContainer;

	private OnChatMenuListener mOnChatMenuListener;

	public ChatNavigationView(Context context) {
		super(context);
		init();
	}

	public ChatNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ChatNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public void setDrawerLayout(final DrawerLayout drawerLayout) {
		mDrawerLayout = drawerLayout;
	}

	public void setOnChatMenuListener(final OnChatMenuListener onChatMenuListener) {
		this.mOnChatMenuListener = onChatMenuListener;
	}

	/**
	 * Inflates the menu layout with this view as root, so the views found below are its children;
	 * the touch area and the header both just close the end drawer.
	 */
	private void init() {
		View headerView = inflate(getContext(), R.layout.content_chat_menu, this);

		mMenuLayout = headerView.findViewById(R.id.menuLayout);
		mMenuHeader = headerView.findViewById(R.id.menuHeader);
		mMenuContainer = headerView.findViewById(R.id.menuContainer);
		mTouchAreaView = headerView.findViewById(R.id.touchArea);

		mTouchAreaView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(GravityCompat.END);
			}
		});

		mMenuHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.closeDrawer(GravityCompat.END);
			}
		});

		mMenuLayout.setLayoutManager(new LinearLayoutManager(getContext()));
		// Starts with an empty list; setMenuContent later hands the real items to
		// clearAndAddItems.
		mChatNavigationAdapter = new ChatNavigationAdapter(new ArrayList<ContextMenuManager.ContextMenuItem>());
		mMenuLayout.setAdapter(mChatNavigationAdapter);
	}


	/**
	 * Must run before rows bind, since onBindViewHolder dereferences mBubble.
	 */
	public void setMenuContent(final Bubble bubble, final List<ContextMenuManager.ContextMenuItem> menuItemList) {
		this.mBubble = bubble;

		mMenuHeader.setText(bubble.getName());

		mChatNavigationAdapter.clearAndAddItems(menuItemList);
	}

	/**
	 * The drawable is copied from its constant state and mutated so that changing this instance
	 * leaves the shared resource untouched. The colour argument is applied to the header background.
	 */
	public void setHeaderColor(@ColorInt int color) {
		GradientDrawable gradientDrawable = (GradientDrawable)ContextCompat.getDrawable(getContext(), R.drawable.bg_chat_menu_header)
		.getConstantState().newDrawable().mutate();
		gradientDrawable.setColor(color);
		mMenuHeader.setBackground(gradientDrawable);
	}


	public class ChatNavigationAdapter extends ArrayRecyclerAdapter<ContextMenuManager.ContextMenuItem, RecyclerView.ViewHolder> {

		/**
		 * View types follow ContextMenuItem.isCompound: compound items inflate menu_item_compound,
		 * others menu_item_simple.
		 */
		private static final int TYPE_COMPOUND = 0;
		private static final int TYPE_SIMPLE = 1;

		public ChatNavigationAdapter(List<ContextMenuManager.ContextMenuItem> contextMenuItems) {
			super(contextMenuItems);
		}

		@Override
		public int getItemViewType(int position) {
			ContextMenuManager.ContextMenuItem item = getItemAtPosition(position);
			if(item.isCompound()) {
				return TYPE_COMPOUND;
			} else {
				return TYPE_SIMPLE;
			}
		}

		@NonNull
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			switch (viewType) {
				case TYPE_COMPOUND: {
					View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_compound, parent, false);
					return new CompoundItemViewHolder(v);
				}

				case TYPE_SIMPLE: {
					View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_item_simple, parent, false);
					return new SimpleItemViewHolder(v);
				}
			}
			// Reached only for a view type other than the two that getItemViewType returns.
			return null;
		}

		@Override
		public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

			final ContextMenuManager.ContextMenuItem item = getItemAtPosition(position);

			SettingsItemView settingsItemView = ((SettingsItemView)holder.itemView);

			// These three actions cast the row to SettingsCompoundItemView, so their items must
			// report isCompound. A FIX row is checked when getFixIndex is above zero, e.g. 0 gives
			// unchecked and 2 gives checked.
			switch (item.getAction()) {
				case MUTE: {
					((SettingsCompoundItemView)settingsItemView).setChecked(mBubble.getIsMuted());
					break;
				}

				case MUTE_ALL: {
					((SettingsCompoundItemView)settingsItemView).setChecked(BubbleUtils.isMuteAll(mBubble));
					break;
				}

				case FIX: {
					((SettingsCompoundItemView)settingsItemView).setChecked(mBubble.getFixIndex() > 0);
					break;
				}
			}

			settingsItemView.setTitle(item.getName());

			View settingsItemTitleView = settingsItemView.findViewById(R.id.settingsItemTitle);
			// Top and bottom title padding are reset to AndroidUtil.dp of 8 on every bind, while
			// the left and right padding are kept.
			settingsItemTitleView.setPadding(settingsItemTitleView.getPaddingLeft(), AndroidUtil.dp(ChatNavigationView.this.getContext(), 8),
					                                        settingsItemTitleView.getPaddingRight(), AndroidUtil.dp(ChatNavigationView.this.getContext(), 8));

			// The listener is read at bind time, so rows bound while it is null get no handler
			// until they are bound again.
			if(mOnChatMenuListener == null) {
				return;
			}

			if(settingsItemView instanceof SettingsCompoundItemView) {

				SettingsCompoundItemView settingsCompoundItemView = (SettingsCompoundItemView) settingsItemView;

				// Compound rows report through the checked-change listener with the new state;
				// simple rows use a plain click and pass null. Both close the end drawer first.
				settingsCompoundItemView.setListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						mDrawerLayout.closeDrawer(GravityCompat.END);
						mOnChatMenuListener.onChatMenuItemClicked(item, mBubble, isChecked);
					}
				});

			} else {

				settingsItemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mDrawerLayout.closeDrawer(GravityCompat.END);
						mOnChatMenuListener.onChatMenuItemClicked(item, mBubble, null);
					}
				});

			}

		}

		/**
		 * Both holders only bind ButterKnife; onBindViewHolder works on holder.itemView directly.
		 */
		public class CompoundItemViewHolder extends RecyclerView.ViewHolder {

			public CompoundItemViewHolder(View itemView) {
				super(itemView);
				ButterKnife.bind(this, itemView);
			}
		}

		public class SimpleItemViewHolder extends RecyclerView.ViewHolder {

			public SimpleItemViewHolder(View itemView) {
				super(itemView);
				ButterKnife.bind(this, itemView);
			}
		}
	}

}
