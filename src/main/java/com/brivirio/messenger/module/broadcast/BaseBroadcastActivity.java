/*
 * Shared base for broadcast info screens. prepareFor picks the concrete activity from the stored
 * design type and passes the bubble id. onCreate registers on the event bus, loads that bubble and
 * attaches the DAO session. Tapping a member opens a menu dialog that can send a message, show
 * contact info or remove the member. A contact chosen in the picker is held until onPostResume
 * adds it. Each OK BubbleUpdatedEvent makes the subclass redraw through updateBubble and sets an
 * OK result. Confirming deletion deletes the bubble and finishes with its id.
 */
package com.brivirio.messenger.module.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;

import butterknife.OnClick;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.module.broadcast.dialog.BroadcastMemberMenuDialog;
import com.brivirio.messenger.module.bubbble.AbstractBubbleInfoActivity;
import com.brivirio.messenger.module.bubbble.GroupDeleteDialog;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.BaseContactInfoActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.utils.BubbleUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseBroadcastActivity extends AbstractBubbleInfoActivity {

    /**
     * Loaded in onCreate from the arg_group_bubble_id extra. The handlers below dereference it
     * without a null check.
     */
    protected Bubble mBubble;

    protected BubbleManager mBubbleManager;
    /**
     * Recovered by tag in onCreate, so after recreation a menu click can still dismiss the dialog
     * that was showing before.
     */
    private BroadcastMemberMenuDialog mBroadcastMemberMenuDialog;
    /**
     * Holds the contact picked in onActivityResult until onPostResume applies it. It is then reset
     * to null, so each pick is applied at most once.
     */
    private Contact mNewContact;
    /**
     * Maps each design type to the info activity it opens. Only BUBBLE, BUSINESS and BUSINESSV2
     * have entries, and the first two share BroadcastInfoActivity.
     */
    private static final Map<DesignType, Class> DESIGN_GROUP_INFO_MAP = new HashMap<>();

    static {
        DESIGN_GROUP_INFO_MAP.put(DesignType.BUBBLE, BroadcastInfoActivity.class);
        DESIGN_GROUP_INFO_MAP.put(DesignType.BUSINESS, BroadcastInfoActivity.class);
        DESIGN_GROUP_INFO_MAP.put(DesignType.BUSINESSV2, BusinessBroadcastInfoActivity.class);
    }

    /**
     * Reads the design_type setting, falling back to Settings.DEFAULT_DESIGN_TYPE, and looks it up
     * in the map. A type with no entry yields null.
     */
    private static Class findGroupInfoForDesign() {
        DesignType designType = BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting("design_type", Settings.DEFAULT_DESIGN_TYPE);
        return DESIGN_GROUP_INFO_MAP.get(designType);
    }

    /**
     * Stores the id under arg_group_bubble_id, the key that onCreate reads back with getLongExtra.
     */
    public static Intent prepareFor(Context context, Long bubbleId) {
        Intent intent = new Intent(context, findGroupInfoForDesign());
        intent.putExtra("arg_group_bubble_id", bubbleId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy, so onEventMainThread receives events only while
        // this activity exists.
        getCoreService().getEventBus().register(this);
        mBubbleManager = getCoreService().getBubbleManager();
        mBroadcastMemberMenuDialog = (BroadcastMemberMenuDialog) getSupportFragmentManager().findFragmentByTag("tag_bubble_member_menu_dialog");

        // Falls back to -1 when the intent carries no id.
        long bubbleId = getIntent().getLongExtra("arg_group_bubble_id", -1);
        mBubble = mBubbleManager.getBubble(bubbleId);
        // Attaches the DAO session to the loaded entity so that it can reach related records
        // through greenDAO.
        mBubble.__setDaoSession(getCoreService().getDaoSession());
        getCoreService().getContactsManager().updateBlockedList();
    }

    @Override
    protected void onDestroy() {
        getCoreService().getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBubbleMemberClick(BubbleMember member) {
        // Every member tap builds a new dialog and replaces the field, so onMenuItemClick always
        // dismisses the most recently shown one.
        mBroadcastMemberMenuDialog = BroadcastMemberMenuDialog.newInstance(2, member);
        mBroadcastMemberMenuDialog.show(getSupportFragmentManager(), "tag_bubble_member_menu_dialog");
    }

    @Override
    public void onBubbleMemberAvatarClick(BubbleMember member) {
        showContactInfo(member);
    }

    private void showContactInfo(BubbleMember member) {
        startActivity(BaseContactInfoActivity.prepareFor(this, member.getContactId()));
    }

    /**
     * Dispatches on the item id chosen in the member dialog. Each known item acts on that member
     * and dismisses the dialog, and any other id does nothing.
     */
    @Override
    public void onMenuItemClick(int menuId, int itemId, Boolean isToMe, BubbleMember bubbleMember) {
        switch (itemId) {
            case R.id.menuBroadcastMemberSendMessage:
                // Gets or creates the main single chat with the member's contact and opens the
                // chat screen by its id.
                startActivity(BaseChatActivity.prepareFor(this, mBubbleManager.getOrCreateMainSingle(bubbleMember.getContact()).getId()));
                mBroadcastMemberMenuDialog.dismiss();
                break;
            case R.id.menuBroadcastMemberShowContactInfo:
                mBroadcastMemberMenuDialog.dismiss();
                showContactInfo(bubbleMember);
                break;
            case R.id.menuBroadcastMemberDelete:
                mBubbleManager.deleteBroadcastMemberFromUI(bubbleMember, mBubble);
                mBroadcastMemberMenuDialog.dismiss();
                break;
        }
    }

    @Nullable
    @OnClick(R.id.addMember)
    public void addMember() {
        Intent intent = ContactsActivity.prepareForSingleChat(this);
        ContactsActivity.showOnlyBobConContacts(intent);
        startActivityForResult(intent, 1);
    }

    public void deleteBroadcast() {
        // Request code 249 marks this confirmation, so its confirm button arrives in
        // onButtonTwoClick with 249.
        GroupDeleteDialog deleteDialog = GroupDeleteDialog.newInstance(
                mBubble, 249, R.string.broadcast_delete_dialog_title, R.string.broadcast_delete_dialog_subtitle);
        deleteDialog.show(getSupportFragmentManager(), null);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mNewContact != null) {
            if (!BubbleUtils.contactIsMember(mNewContact, mBubble)) {
                mBubbleManager.addBroadcastMemberFromUI(mBubble, mNewContact);
            } else {
                Toast.makeText(this, R.string.broadcast_contact_already_member, Toast.LENGTH_SHORT).show();
            }
            mNewContact = null;
            getCoreService().getEventBus().post(new BubbleUpdatedEvent(mBubble));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 1) {
            mNewContact = (Contact) data.getSerializableExtra("contact_result");
        }
    }

    @Override
    public void onButtonOneClick(int requestCode, Bundle bundle) {
    }

    @Override
    public void onButtonTwoClick(int requestCode, Bundle bundle) {
        // Only 249, the delete confirmation, is handled here.
        switch (requestCode) {
            case 249:
                //Delete broadcast
                Bubble bubble = (Bubble) bundle.getSerializable("arg_key_bubble");
                // The bubble comes back from the dialog's bundle, so the DAO session is attached
                // to it again before deleting.
                bubble.__setDaoSession(getCoreService().getDaoSession());
                Intent resultIntent = new Intent();
                // The id is put into the result before deleteBubble runs, and the launching screen
                // receives it when this activity finishes.
                resultIntent.putExtra("arg_key_result_deleted_bubble_id", bubble.getId());
                mBubbleManager.deleteBubble(bubble);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
        }
    }

    @Override
    public void onExtraViewClick(int requestCode, Bundle bundle) {
    }

    /**
     * Runs on the main thread for each BubbleUpdatedEvent. On an OK event the subclass redraws,
     * and the result intent is replaced with one that carries this bubble's id.
     */
    public void onEventMainThread(BubbleUpdatedEvent event) {
        if (event.isOk()) {
            updateBubble();
            Intent resultIntent = new Intent();
            resultIntent.putExtra("arg_key_result_updated_buble_id", mBubble.getId());
            setResult(RESULT_OK, resultIntent);
        }
    }

    /**
     * Hands renaming to the shared RENAME context action, applied to this bubble.
     */
    public void rename() {
        onMenuAction(ContextMenuManager.ContextAction.RENAME, mBubble, null);
    }

    /**
     * Subclasses redraw their views from mBubble. onEventMainThread calls this after each OK
     * update.
     */
    protected abstract void updateBubble();

}
