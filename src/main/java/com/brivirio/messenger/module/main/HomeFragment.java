/*
 * Shows the user's bubbles in a RecyclerView, loading them from BubbleManager by the current
 * filter or saved search query and sorting them with one comparator. Between onStart and onStop it
 * listens on the event bus and either redraws single items through updateBubble or reloads the
 * whole list through updateBubbles; onResume always reloads. Taps open a chat or info screen, or
 * send pending clipboard content to the tapped bubble. Long presses build a selection in
 * mSelectedBubbles, a list shared with the adapter, and drive an ActionMode for fix, delete, mute,
 * save and per-bubble menu actions. mLastSelectedBubble records the chat target for results
 * returned to onActivityResult.
 */
package com.brivirio.messenger.module.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.BubbleColor;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.RecycleViewAutoFit;
import com.brivirio.messenger.common.ui.Searchable;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.event.action.HomeButtonClickEvent;
import com.brivirio.messenger.core.event.bubble.BubbleAvatarUploadedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleCreatedByDiscovery;
import com.brivirio.messenger.core.event.bubble.BubbleCreatedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleDeletedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleFixEvent;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.event.bubble.MessageRepliedEvent;
import com.brivirio.messenger.core.event.bubble.NewMessageReceivedEvent;
import com.brivirio.messenger.core.event.contact.ContactOnlineStatusEvent;
import com.brivirio.messenger.core.event.contact.ContactUpdateEvent;
import com.brivirio.messenger.core.event.screen.UpdateHomeFragmentEvent;
import com.brivirio.messenger.core.manager.ActivityManager;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ClipboardManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.broadcast.BaseBroadcastActivity;
import com.brivirio.messenger.module.bubbble.BubbleContextActivity;
import com.brivirio.messenger.module.bubbble.BubbleEditActivity;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.BaseContactInfoActivity;
import com.brivirio.messenger.module.faq.FaqElement;
import com.brivirio.messenger.module.gallery.edit.SelectionEditActivity;
import com.brivirio.messenger.module.group.BaseGroupInfoActivity;
import com.brivirio.messenger.module.home.view.BubbleAdapter;
import com.brivirio.messenger.module.home.view.BubbleListener;
import com.brivirio.messenger.module.home.view.bubble.BubbleCircleView;
import com.brivirio.messenger.module.resend.SharingHelper;
import com.brivirio.messenger.module.video.VideoCutActivity;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.CollectionUtils;
import com.brivirio.messenger.utils.ListUtils;
import com.brivirio.messenger.utils.StringUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Fragment Show bubble
 */
public class HomeFragment extends BaseFragment implements BubbleListener, Searchable, ActionMode.Callback {
  /**
   * These three keys are written in onSaveInstanceState and read back in onCreate, so the last
   * selected bubble, the search query and the padding flag outlast recreation.
   */
  public static final String ARG_KEY_DISABLE_PADDING = "arg_key_disable_padding";
  public static final String ARG_KEY_LAST_SELECTED_BUBBLE = "arg_key_last_selected_bubble";
  public static final String KEY_SAVED_ARG_IS_SEARCH_QUERY = "key_saved_arg_is_search_query";
  @Bind(R.id.homeRecycler)
  protected RecycleViewAutoFit mRecyclerView;
  /**
   * The same comparator orders the list in updateBubbles, onSearch and the new-message handler, so
   * every path gives the same order.
   */
  private Comparator<? super Bubble> mBubbleSortComparator = new BubbleActualComparator();
  private BubbleAdapter mBubbleAdapter;
  private Bubble mLastSelectedBubble;
  private boolean mLastSelectedBubbleSatellite;
  private MainActivity.BubbleFilter mBubbleFilter = MainActivity.BubbleFilter.ALL;
  private DesignType mDesignType;
  private boolean mDisablePadding;
  /**
   * Bubbles already passed to updateBubbleLastInfo, so each bubble is requested once until
   * onDestroy clears the set; it is wrapped as a synchronized set.
   */
  private final Set<Bubble> mBubblesUpdate = Collections.synchronizedSet(new HashSet<Bubble>());
  private BubbleManager mBubbleManager;
  private ClipboardManager mClipboardManager;
  private ContactsManager mContactsManager;
  private MessageManager mMessageManager;
  private SettingsHelperPref mSettingsHelperPref;
  private ActionMode mActionMode;
  /**
   * The adapter gets this same list instance, so toggling entries here changes what it highlights
   * once the item is redrawn.
   */
  private List<Bubble> mSelectedBubbles = new ArrayList<>();
  private ActivityManager mActivityManager;
  /**
   * A non-blank value means a search is active; updateBubbles then reruns the search instead of
   * loading by filter.
   */
  private String mSavedSearchQuery;

  /**
   * Handlers named onEventMainThread are called by the event bus only while this fragment is
   * registered, from onStart to onStop.
   */
  @SuppressWarnings("unused")
  public void onEventMainThread(BubbleDeletedEvent event) {
    if (!event.isOk()) {
      return;
    }
    updateBubbles();
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(NewMessageReceivedEvent event) {
    if (!event.isOk()) {
      return;
    }
    // updateBubble returns false when the bubble is neither listed nor a child of a listed bubble,
    // so the full list is reloaded; otherwise the list is re-sorted in place and redrawn so the
    // bubble with the new message can change position.
    if (!updateBubble(event.getBubble())) {
      updateBubbles();
    } else {
      Collections.sort(mBubbleAdapter.getData(), mBubbleSortComparator);
      mBubbleAdapter.notifyDataSetChanged();
    }
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(BubbleCreatedEvent event) {
    if (!event.isOk()) {
      return;
    }
    updateBubbles();
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(BubbleCreatedByDiscovery event) {
    updateBubbles();
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(UpdateHomeFragmentEvent event) {
    if (!event.isOk()) {
      return;
    }
    // Passing true also reattaches the adapter to the RecyclerView, forcing every row to rebind.
    updateBubbles(true);
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(BubbleFixEvent event) {
    if (!event.isOk()) {
      return;
    }
    updateBubbles();
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(BubbleAvatarUploadedEvent event) {
    if (!event.isOk()) {
      return;
    }
    updateBubbles();
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(BubbleUpdatedEvent event) {
    if (!event.isOk()) {
      return;
    }
    updateBubble(event.getData());
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(ContactOnlineStatusEvent event) {
    if (!event.isOk()) {
      return;
    }
    updateBubbleWith(event.getData());
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(MessageRepliedEvent event) {
    if (!event.isOk()) {
      return;
    }
    updateBubble(event.getData());
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(HomeButtonClickEvent event) {
    if (!event.isOk()) {
      return;
    }
    if (mRecyclerView != null) {
      mRecyclerView.smoothScrollToPosition(0);
    }
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(ContactUpdateEvent event) {
    if (!event.isOk()) {
      return;
    }
    // Only SINGLE bubbles are checked; the first member's contact id is compared with the updated
    // contact, and every matching bubble is redrawn, not just the first.
    for (Bubble bubble : mBubbleAdapter.getData()) {
      if (bubble.getType() != BubbleType.SINGLE) {
        continue;
      }
      BubbleMember bubbleMember = CollectionUtils.findFirst(bubble.getBubbleMemberList());
      if (bubbleMember == null) {
        continue;
      }
      if (bubbleMember.getContactId().equals(event.getData().getId())) {
        updateBubble(bubble);
      }
    }
  }

  private void updateBubbleWith(Contact contact) {
    // pos counts adapter positions alongside the loop; only the first SINGLE bubble whose
    // extracted contact equals the given one is redrawn.
    int pos = 0;
    for (Bubble bubble : mBubbleAdapter.getData()) {
      if (BubbleType.SINGLE.equals(bubble.getType())
              && contact.equals(BubbleUtils.extractSingleContact(bubble))) {
        mBubbleAdapter.notifyItemChanged(pos);
        break;
      }
      pos++;
    }
  }

  public boolean isDisablePadding() {
    return mDisablePadding;
  }

  /**
   * Setting the filter reloads at once; before onCreate the managers are null, so updateBubbles
   * returns early and the filter first takes effect in onResume.
   */
  public HomeFragment setBubbleFilter(MainActivity.BubbleFilter bubbleFilter) {
    mBubbleFilter = bubbleFilter;
    updateBubbles();
    return this;
  }

  /**
   * The flag is only stored here; onResume applies it by clearing the RecyclerView padding.
   */
  public HomeFragment setDisablePadding(boolean disablePadding) {
    mDisablePadding = disablePadding;
    return this;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The instance is retained, so managers, selection and action-mode state survive configuration
    // changes while the view is rebuilt.
    setRetainInstance(true);
    if (savedInstanceState != null) {
      mLastSelectedBubble = (Bubble) savedInstanceState.getSerializable(ARG_KEY_LAST_SELECTED_BUBBLE);
      mSavedSearchQuery = savedInstanceState.getString(KEY_SAVED_ARG_IS_SEARCH_QUERY);
      mDisablePadding = savedInstanceState.getBoolean(ARG_KEY_DISABLE_PADDING, false);
    }
    mClipboardManager = getCoreService().getClipboardManager();
    mMessageManager = getCoreService().getMessageManager();
    mBubbleManager = getCoreService().getBubbleManager();
    mContactsManager = getCoreService().getContactsManager();
    mActivityManager = getCoreService().getActivityManager();
    mSettingsHelperPref = getCoreService().getSettingsHelperPref();
  }

  @Override
  public
  @Nullable
  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_home, container, false);
    ButterKnife.bind(this, view);
    mDesignType = getCoreService().getDesignType();
    // A new adapter is built each time the view is created and gets the retained selection list,
    // so a selection made before recreation stays highlighted.
    mBubbleAdapter = new BubbleAdapter(mDesignType, getContext(), this);
    mBubbleAdapter.setNeedDrawUnreadCount(true);
    mBubbleAdapter.setSelectedBubbles(mSelectedBubbles);
    mRecyclerView.setAdapter(mBubbleAdapter);
    // With no item animator, notifyItemChanged and full reloads redraw at once without change
    // animations.
    mRecyclerView.setItemAnimator(null);
    updateDesign(mDesignType);
    return view;
  }

  private void updateDesign(DesignType designType) {
    mBubbleAdapter.setDesignType(designType);
    // BUBBLE uses a grid and both business designs use a vertical list; any other design keeps the
    // current display type.
    switch (designType) {
      case BUBBLE:
        mRecyclerView.setDisplayType(RecycleViewAutoFit.DisplayType.GRID);
        break;
      case BUSINESS:
        mRecyclerView.setDisplayType(RecycleViewAutoFit.DisplayType.VERTICAL);
        break;
      case BUSINESSV2:
        mRecyclerView.setDisplayType(RecycleViewAutoFit.DisplayType.VERTICAL);
        break;
    }
    mBubbleAdapter.notifyDataSetChanged();
  }

  @Override
  public void onStart() {
    super.onStart();
    getCoreService().getEventBus().register(this);
  }

  @Override
  public void onDestroy() {
    mBubblesUpdate.clear();
    super.onDestroy();
  }

  @Override
  public void onStop() {
    getCoreService().getEventBus().unregister(this);
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
    mDesignType = getCoreService().getDesignType();
    // The design is reread on each resume, and the layout is switched only when it differs from
    // the adapter's current design.
    if (!mBubbleAdapter.getDesignType().equals(mDesignType)) {
      updateDesign(mDesignType);
    }
    if (isDisablePadding()) {
      mRecyclerView.setPadding(0, 0, 0, 0);
    }
    // The bubble color and halo settings are read on every resume; the adapter is redrawn only
    // when either differs from what it already uses.
    BubbleColor defaultBubbleColor = mSettingsHelperPref.getSetting("color_generation", Settings.DEFAULT_COLOR_GENERATION);
    boolean hallo = mSettingsHelperPref.getSetting("halo_effect", true);
    if (defaultBubbleColor != mBubbleAdapter.getDefaultBubbleColor() || hallo != mBubbleAdapter.isHallo()) {
      mBubbleAdapter.setDefaultBubbleColor(defaultBubbleColor);
      mBubbleAdapter.setHallo(hallo);
      mBubbleAdapter.notifyDataSetChanged();
    }
    // Events are not delivered while stopped, so this reload catches changes made in the meantime.
    updateBubbles();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putSerializable(ARG_KEY_LAST_SELECTED_BUBBLE, mLastSelectedBubble);
    outState.putString(KEY_SAVED_ARG_IS_SEARCH_QUERY, mSavedSearchQuery);
    outState.putBoolean(ARG_KEY_DISABLE_PADDING, mDisablePadding);
    super.onSaveInstanceState(outState);
  }

  /**
   * @return true if bubble was found in adapter holder
   */
  private boolean updateBubble(Bubble bubble) {
    // indexOf relies on Bubble.equals to find the shown bubble even when the event carries a
    // different object.
    int indexOf = mBubbleAdapter.getData().indexOf(bubble);
    boolean found = false;
    if (indexOf != -1) {
      mBubbleAdapter.notifyItemChanged(indexOf);
      found = true;
    }
    bubble.resetChildren();
    int pos = 0;
    // Satellites are not rows of their own, so the parent whose children contain the bubble is
    // redrawn; the scan stops at the first such parent.
    for (Bubble item : mBubbleAdapter.getData()) {
      if (item.getChildren().contains(bubble)) {
        mBubbleAdapter.notifyItemChanged(pos);
        found = true;
        break;
      }
      pos++;
    }
    return found;
  }

  private void updateBubbles() {
    updateBubbles(false);
  }

  private void updateBubbles(boolean needUpdate) {
    // Managers are fetched in onCreate, so calls made earlier do nothing.
    if (mBubbleManager == null) {
      return;
    }
    if (!StringUtils.isBlank(mSavedSearchQuery)) {
      onSearch(mSavedSearchQuery);
    } else {
      List<Bubble> listBubble;
      // SINGLE uses findSingleVisibleBubbles, GROUPS uses findVisibleBubbles(true), and every
      // other filter uses findVisibleBubbles(false).
      if (MainActivity.BubbleFilter.SINGLE.equals(mBubbleFilter)) {
        listBubble = mBubbleManager.findSingleVisibleBubbles();
      } else if (MainActivity.BubbleFilter.GROUPS.equals(mBubbleFilter)) {
        listBubble = mBubbleManager.findVisibleBubbles(true);
      } else {
        listBubble = mBubbleManager.findVisibleBubbles(false);
      }
      for (Bubble bubble : listBubble) {
        bubble.resetChildren();
      }
      logger.debug("updateBubbles data size {}", listBubble.size());
      Collections.sort(listBubble, mBubbleSortComparator);
      // The list is loaded and sorted even before the view exists, but it is handed to the adapter
      // only when both the adapter and the RecyclerView are present.
      if (mBubbleAdapter != null && mRecyclerView != null) {
        mBubbleAdapter.setData(listBubble);
        if (needUpdate) {
          mRecyclerView.setAdapter(mBubbleAdapter);
        }
      }
    }
  }

  @Override
  public void onAdd(Bubble bubble) {
    Intent intent = BubbleEditActivity.prepareFor(getContext(), bubble.getId(), true);
    startActivity(intent);
  }

  @Override
  public void onBubbleClick(Bubble bubble) {
    // In BUSINESSV2 a tap opens the info screen and the info button opens the chat; other designs
    // open the chat on tap; in both cases an active action mode turns the tap into a selection
    // toggle.
    if (DesignType.BUSINESSV2.equals(getDesignType())) {
      if (mActionMode != null) {
        selectIfNeed(bubble);
      } else {
        openBubbleInfo(bubble);
      }
    } else {
      if (mActionMode != null) {
        selectIfNeed(bubble);
      } else {
        openChat(bubble);
      }
    }
  }

  private void hideMainScreenHelpers() {
    if (getActivity() instanceof MainActivity) {
      MainActivity activity = (MainActivity) getActivity();
      activity.closeAllHelpers();
    }
  }

  /**
   * Toggles the bubble in the shared selection and redraws it; the first selection starts the
   * action mode through the host MainActivity, and removing the last one finishes it, which clears
   * state in onDestroyActionMode.
   */
  private void selectIfNeed(Bubble bubble) {
    if (mSelectedBubbles.contains(bubble)) {
      mSelectedBubbles.remove(bubble);
    } else {
      mSelectedBubbles.add(bubble);
    }
    updateBubble(bubble);
    if (mSelectedBubbles.isEmpty()) {
      mActionMode.finish();
    } else {
      if (mActionMode == null) {
        mActionMode = ((MainActivity) getActivity()).startSupportActionMode(this);
        mActionMode.setTitle(String.valueOf(mSelectedBubbles.size()));
        updateActionMode();
      } else {
        mActionMode.setTitle(String.valueOf(mSelectedBubbles.size()));
        updateActionMode();
      }

    }
  }

  private void updateActionMode() {
    // These items come from menu_bubble_select, inflated in onCreateActionMode, and are looked up
    // again on every selection change.
    MenuItem itemFix = mActionMode.getMenu().findItem(R.id.action_fix);
    MenuItem itemDelete = mActionMode.getMenu().findItem(R.id.action_delete);
    MenuItem itemMute = mActionMode.getMenu().findItem(R.id.action_mute);
    MenuItem itemSave = mActionMode.getMenu().findItem(R.id.action_save_chat);

    // With one bubble selected, its context actions are added with the action's ordinal as item
    // id, leaving out the actions the fixed items already cover; with any other count, items with
    // ordinal ids are removed.
    if (mSelectedBubbles != null
            && mSelectedBubbles.size() == 1) {
      Bubble selectedBubble = mSelectedBubbles
              .get(0);

      List<ContextMenuManager.ContextMenuItem> items = getCoreService()
              .getContextMenuManager().getForHomeMenuItems(
                      selectedBubble);
      for (ContextMenuManager.ContextMenuItem item : items) {
        if (ContextMenuManager.ContextAction.FIX.equals(item.getAction())
                || ContextMenuManager.ContextAction.DELETE.equals(item.getAction())
                || ContextMenuManager.ContextAction.MUTE.equals(item.getAction())
                || ContextMenuManager.ContextAction.MUTE_ALL.equals(item.getAction())
                || ContextMenuManager.ContextAction.SAVE.equals(item.getAction())) {
          continue;
        }
        mActionMode.getMenu().add(0, item.getAction().ordinal(), 0, item.getName())
                .setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
      }
    } else {
      for (ContextMenuManager.ContextAction action : ContextMenuManager.ContextAction.values()) {
        mActionMode.getMenu().removeItem(action.ordinal());
      }
    }

    // Fix and delete visibility depend on the whole selection, while mute and save stay visible
    // for any selection.
    itemFix.setVisible(allowFix());
    itemDelete.setVisible(allowDelete());
    itemMute.setVisible(true);
    itemSave.setVisible(true);
    // The unmute icon is shown only when every selected bubble is already muted.
    itemMute.setIcon(muteStatus() ? R.drawable.ic_unmute_vector : R.drawable.ic_mute_menu_vector);
  }

  private boolean muteStatus() {
    // Starts true and turns false at the first unmuted bubble; for example three selected with one
    // unmuted gives false, so mute mutes all three; an empty selection gives true.
    boolean muted = true;
    for (Bubble bubble : mSelectedBubbles) {
      if (!bubble.getIsMuted()) {
        muted = false;
        break;
      }
    }
    return muted;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    // Clicks arriving after the action mode has ended are not handled.
    if (mActionMode == null) {
      return false;
    }
    switch (item.getItemId()) {
      case R.id.action_delete:
        BubbleContextActivity activity = (BubbleContextActivity) getActivity();
        activity.deleteMultipleBubbles(mSelectedBubbles);
        mActionMode.finish();
        break;
      case R.id.action_fix:
        // If every selected bubble is already fixed, all are unfixed; otherwise each is fixed
        // while fixedBubbleCount is below 3, checked anew before each bubble, and a toast with the
        // limit 3 is shown for each bubble refused.
        boolean allFixed = true;
        for (Bubble bubble : mSelectedBubbles) {
          if (!BubbleUtils.isFixed(bubble)) {
            allFixed = false;
            break;
          }
        }
        boolean fixNeeded = !allFixed;
        for (Bubble bubble : mSelectedBubbles) {
          if (fixNeeded) {
            if (mBubbleManager.fixedBubbleCount() < 3L) {
              mBubbleManager.fix(bubble, fixNeeded);
            } else {
              String message = MessageFormat.format(getString(R.string.max_fixed_bubbles),
                      3L);
              Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
          } else {
            mBubbleManager.fix(bubble, fixNeeded);
          }
        }
        mActionMode.finish();
        return true;
      case R.id.action_mute:
        // A toggle over the whole selection: when all are muted every bubble is unmuted, otherwise
        // every bubble is muted.
        boolean status = muteStatus();
        for (Bubble selectedBubble : mSelectedBubbles) {
          mBubbleManager.mute(selectedBubble, !status);
        }
        mActionMode.finish();
        return true;
      case R.id.action_save_chat:
        for (Bubble selectBubble : mSelectedBubbles) {
          mBubbleManager.saveBubble(selectBubble);
        }
        Toast.makeText(getActivity(), R.string.chat_save_success, Toast.LENGTH_SHORT).show();
        mActionMode.finish();
        return true;
      default:
        // Ids of context items added in updateActionMode are enum ordinals, so a range check maps
        // the id back to its action, which is applied to the first selected bubble.
        ContextMenuManager.ContextAction[] actions = ContextMenuManager.ContextAction.values();
        if (item.getItemId() >= 0 && item.getItemId() < actions.length) {
          ContextMenuManager.ContextAction action = actions[item.getItemId()];
          BubbleContextActivity bubbleContextActivity = (BubbleContextActivity) getActivity();
          bubbleContextActivity.onMenuAction(action, mSelectedBubbles.get(0), null);
          mActionMode.finish();
          return true;
        }
    }
    return true;
  }

  private boolean allowDelete() {
    // Delete is hidden if any selected group is one where the user is not admin and has not left;
    // bubbles of other types never block it, and an empty selection allows it.
    Contact myContact = mContactsManager.getMyContact();
    for (Bubble bubble : mSelectedBubbles) {
      if (BubbleType.GROUP.equals(bubble.getType())) {
        if (!BubbleUtils.isAdminOf(myContact, bubble) && !bubble.getIsLeft()) {
          return false;
        }
      }
    }
    return true;
  }

  private boolean allowFix() {
    // Any selected bubble with a parent disables fix; otherwise at most 3 selected are allowed, so
    // four top-level bubbles give false.
    int numberFixable = 0;
    for (Bubble bubble : mSelectedBubbles) {
      if (bubble.getParent() != null) {
        return false;
      }
      numberFixable++;
    }
    return numberFixable <= 3;
  }

  @Override
  public void onBubbleLongClick(Bubble bubble) {
    // While the clipboard holds messages, a long press starts no selection, since taps are then
    // used to send that content.
    if (mClipboardManager.isNotEmpty()) {
      return;
    }
    // Selection is started only inside a BubbleContextActivity, because delete and menu actions
    // cast the host to that type.
    boolean proceed = getActivity() instanceof BubbleContextActivity;
    if (!proceed) {
      return;
    }
    selectIfNeed(bubble);
  }

  @Override
  public void onSatelliteItemClick(Bubble bubble) {
    // With the action mode open, a satellite tap only toggles selection.
    if (mActionMode != null) {
      selectIfNeed(bubble);
      return;
    }
    // Remembering the bubble and that it is a satellite lets onActivityResult build the chat
    // intent with the parent id as well.
    mLastSelectedBubble = bubble;
    mLastSelectedBubbleSatellite = true;
    // Pending temporary data on a group becomes its avatar; otherwise clipboard messages are
    // shared or resent and the chat opened as a new cleared task, and the clipboard is cleared in
    // both cases; with nothing pending the chat simply opens.
    if (mClipboardManager.isTmpDataNotEmpty() && bubble.getType().equals(BubbleType.GROUP)) {
      mBubbleManager.updateBubbleAvatarFromUI(mClipboardManager.getTmpData(), bubble);
      mClipboardManager.setTmpData(null);
    } else if (mClipboardManager.isNotEmpty()) {
      List<Message> messages = mClipboardManager.getMessage();
      if (mClipboardManager.isSharing()) {
        new SharingHelper(this)
                .handleSharing(messages, bubble, bubble.getParentId());
      } else {
        mMessageManager.resendMessages(bubble, messages);
        Intent intent = BaseChatActivity.prepareFor(getContext(), bubble.getParentId(), bubble.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        hideMainScreenHelpers();
        startActivity(intent);
      }
      mClipboardManager.clear();
    } else {
      Intent intent = BaseChatActivity.prepareFor(getContext(), bubble.getParentId(), bubble.getId());
      hideMainScreenHelpers();
      startActivity(intent);
    }
  }

  @Override
  public void onSatelliteItemLongClick(Bubble bubble) {
    // select the item for multiple selection
    boolean proceed = getActivity() instanceof BubbleContextActivity;
    if (!proceed) {
      return;
    }
    selectIfNeed(bubble);
  }

  @Override
  public void onBubbleInfoClick(Bubble bubble) {
    if (DesignType.BUSINESSV2.equals(getDesignType())) {
      openChat(bubble);
    }
  }

  @Override
  public void onBubbleDisplayed(Bubble bubble) {
    // Last-info updates are skipped in the BUBBLE design and otherwise requested once per bubble,
    // tracked in mBubblesUpdate.
    if (DesignType.BUBBLE.equals(mDesignType)) {
      return;
    }
    if (mBubblesUpdate.contains(bubble)) {
      return;
    }
    mBubblesUpdate.add(bubble);
    mBubbleManager.updateBubbleLastInfo(bubble);
  }

  private void openBubbleInfo(Bubble bubble) {
    switch (bubble.getType()) {
      case SINGLE:
        // A single bubble opens the info of its first member's contact, groups and broadcasts open
        // by bubble id, and other types open nothing.
        BubbleMember owner = CollectionUtils.findFirst(bubble.getBubbleMemberList());
        startActivity(BaseContactInfoActivity.prepareFor(getContext(), owner.getContactId()));
        break;
      case GROUP:
        startActivity(BaseGroupInfoActivity.prepareFor(getContext(), bubble.getId()));
        break;
      case BROADCAST:
        startActivity(BaseBroadcastActivity.prepareFor(getContext(), bubble.getId()));
        break;
    }
  }

  private void openChat(Bubble bubble) {
    // Records the target so results returned to onActivityResult are sent here, with the satellite
    // flag cleared so the chat opens by bubble id alone.
    mLastSelectedBubble = bubble;
    mLastSelectedBubbleSatellite = false;
    if (mClipboardManager.isTmpDataNotEmpty() && bubble.getType().equals(BubbleType.GROUP)) {
      mBubbleManager.updateBubbleAvatarFromUI(mClipboardManager.getTmpData(), bubble);
      mClipboardManager.setTmpData(null);
    } else if (mClipboardManager.isNotEmpty()) {
      List<Message> messages = mClipboardManager.getMessage();
      if (mClipboardManager.isSharing()) {
        new SharingHelper(this)
                .handleSharing(messages, bubble);
      } else {
        mMessageManager.resendMessages(bubble, messages);
        Intent intent = BaseChatActivity.prepareFor(getContext(), bubble.getId());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        hideMainScreenHelpers();
        startActivity(intent);
      }
      mClipboardManager.clear();
    } else {
      Intent intent = BaseChatActivity.prepareFor(getContext(), bubble.getId());
      hideMainScreenHelpers();
      startActivity(intent);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only RESULT_OK results are handled; both cases send to mLastSelectedBubble and then open its
    // chat.
    if (resultCode != Activity.RESULT_OK) {
      return;
    }
    switch (requestCode) {
      // edited images returned
      case SelectionEditActivity.REQUEST_CODE_EDITED_IMAGES:
        if (SelectionEditActivity.isCancelled(data)) {
          break;
        }
        List editedItems =
                (List) data.getSerializableExtra("SelectionEditActivity.ARG_KEY_EDITED_IMAGES");
        mMessageManager.sendFullMediaItems(mLastSelectedBubble, editedItems, null);
        startActivity(mLastSelectedBubbleSatellite ?
                BaseChatActivity.prepareFor(getContext(), mLastSelectedBubble.getParentId(), mLastSelectedBubble.getId()) :
                BaseChatActivity.prepareFor(getContext(), mLastSelectedBubble.getId()));
        break;

      // captured video returned
      case VideoCutActivity.REQUEST_CODE_VIDEO_CUT: {
        Uri uri = data.getData();
        // Missing start and end extras become -1, and missing size and bitrate fall back to 640 by
        // 480 and 900000.
        long start = data.getLongExtra("arg_key_start", -1);
        long end = data.getLongExtra("arg_key_end", -1);
        int width = data.getIntExtra("arg_key_width",
                640);
        int height = data.getIntExtra("arg_key_height",
                480);
        int bitrate = data.getIntExtra("arg_key_bitrate",
                900000);
        mMessageManager.sendVideoMessage(mLastSelectedBubble, null, uri.toString(),
                null, start, end, width, height, bitrate);
        // A satellite target opens through its parent id and its own id, any other through its own
        // id.
        startActivity(mLastSelectedBubbleSatellite ?
                BaseChatActivity.prepareFor(getContext(), mLastSelectedBubble.getParentId(), mLastSelectedBubble.getId()) :
                BaseChatActivity.prepareFor(getContext(), mLastSelectedBubble.getId()));
        break;
      }
    }
  }

  @Override
  public void onSearch(String query) {
    // Before the view exists there is no adapter, and the query is not saved either.
    if (mBubbleAdapter == null) {
      return;
    }
    // Saving the query makes later updateBubbles calls rerun this search instead of the filtered
    // load.
    mSavedSearchQuery = query;
    List<Bubble> data = mBubbleAdapter.getData();
    if (data == null) {
      data = new ArrayList<>();
      mBubbleAdapter.setData(data);
    }
    // The adapter's list is cleared and refilled in place, keeping its instance; the GROUPS filter
    // passes true and every other filter false.
    data.clear();
    data.addAll(
            mBubbleManager.findVisibleBubbles(MainActivity.BubbleFilter.GROUPS.equals(mBubbleFilter), query));
    Collections.sort(data, mBubbleSortComparator);
    mBubbleAdapter.notifyDataSetChanged();
  }

  public void showCreateBubbleFaq() {
    // Looks for the first group bubble with no children where the user is admin, and shows the
    // create-subgroup hint at its plus button once its view is found on screen.
    if (ListUtils.isEmpty(mBubbleAdapter.getData())) {
      return;
    }
    for (int i = 0; i < mBubbleAdapter.getData().size(); i++) {
      Bubble bubble = mBubbleAdapter.getData().get(i);
      if (bubble.getType().equals(BubbleType.GROUP)
              && ListUtils.isEmpty(bubble.getChildren())
                && mBubbleManager.isMeAdminOf(bubble)) {
        // findViewByPosition gives null for rows not laid out, so such a bubble fails the
        // instanceof check and the search moves on.
        View view = mRecyclerView.getLayoutManager().findViewByPosition(i);
        if (view instanceof BubbleCircleView) {
          new Handler();
          if (getActivity() == null) {
            break;
          }
          BubbleCircleView bubbleCircleView = ((BubbleCircleView) view);
          float[] plusButtonCoordinates = bubbleCircleView.getPlusButtonCoordinates();
          // Without plus-button coordinates the hint cannot be placed, so the search stops.
          if (plusButtonCoordinates == null) {
            break;
          }
          List<FaqElement> list = new ArrayList<>();
          list.add(new FaqElement.Builder().withActivity(getActivity())
                  .view(bubbleCircleView).offsetCoordinates(plusButtonCoordinates)
                  .text(getString(R.string.faq_create_subgroup)).lineSize(90)
                  .arrowDirection(1).withPadding().mirror().build());
          ((BaseActivity) getActivity()).showFaqIfNeed("faq_tag_create_sub_group_from_home_screen",
                  list, R.string.faq_create_subgroup_title);
          break;
        }
      }

    }
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    MenuInflater inflater = mode.getMenuInflater();
    // Inflating here supplies the fix, delete, mute and save items that updateActionMode looks up.
    inflater.inflate(R.menu.menu_bubble_select, menu);
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    // Clearing the field lets the next selection start a new action mode; the emptied list is
    // reassigned and all rows redrawn to drop highlights.
    mActionMode = null;
    mSelectedBubbles.clear();
    mBubbleAdapter.setSelectedBubbles(mSelectedBubbles);
    mBubbleAdapter.notifyDataSetChanged();
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    return true;
  }
}
