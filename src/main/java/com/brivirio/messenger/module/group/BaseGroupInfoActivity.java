/*
 * Shows and edits one group bubble, choosing the concrete screen subclass from the stored design
 * setting. onCreate loads the bubble from the intent id and registers for BubbleUpdatedEvent, and
 * each ok event refreshes the screen through three abstract hooks. Member changes take two steps:
 * onActivityResult only stashes the picked contact, any subgroups and an add-or-remove flag in
 * fields, and onPostResume then runs the bubble-manager call and posts a BubbleUpdatedEvent.
 * Member menu actions arrive in onMenuItemClick, and confirmations from the admin, leave and
 * delete dialogs arrive in onButtonTwoClick.
 */
package com.brivirio.messenger.module.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.common.ui.dialog.YesNoDialog;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.extension.attachment.ContactItem;
import com.brivirio.messenger.core.extension.attachment.ContactType;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.module.bubbble.AbstractBubbleInfoActivity;
import com.brivirio.messenger.module.bubbble.GroupDeleteDialog;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.module.contact.BaseContactInfoActivity;
import com.brivirio.messenger.module.contact.ContactsActivity;
import com.brivirio.messenger.module.group.dialog.GroupMemberMenuDialog;
import com.brivirio.messenger.module.group.subgroup.SubgroupPickerActivity;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.CommonUtil;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class BaseGroupInfoActivity extends AbstractBubbleInfoActivity {


    /**
     * Maps each design type to its concrete subclass, filled once in the static block; BUBBLE and
     * BUSINESS share one screen and BUSINESSV2 has its own.
     */
    private static final Map<DesignType, Class> DESIGN_GROUP_INFO_MAP = new HashMap<>();
    /**
     * Must differ from the other request and dialog codes in this class (1, 64, 65, 249, 250),
     * because onActivityResult and onButtonTwoClick share switch dispatch by code.
     */
    private static final int REQUEST_CODE_ALL_GROUP_ADMIN_DIALOG = 37;
    private static final int REQUEST_ADD_CONTACT = 38;

    static {
        DESIGN_GROUP_INFO_MAP.put(DesignType.BUBBLE, BubbleGroupInfoActivity.class);
        DESIGN_GROUP_INFO_MAP.put(DesignType.BUSINESS, BubbleGroupInfoActivity.class);
        DESIGN_GROUP_INFO_MAP.put(DesignType.BUSINESSV2, BusinessGroupInfoActivity.class);
    }

    protected ImageLoader mImageLoader;
    protected Bubble mBubble;
    protected BubbleManager mBubbleManager;
    protected ContactsManager mContactsManager;
    /**
     * Kept as a field so onMenuItemClick can dismiss it; onCreate looks it up again by tag so it
     * still works when the activity is rebuilt while the dialog is showing.
     */
    private GroupMemberMenuDialog mBroadcastMemberMenuDialog;
    /**
     * Contact waiting to be added or removed; non-null means onPostResume still has work to do,
     * and each path there sets it back to null.
     */
    private Contact mNewContact;
    /**
     * Subgroups picked for the pending contact; null means the change targets only this bubble.
     */
    private List<Bubble> mSelectedSubgroups;
    /**
     * Picks the branch in onPostResume: true adds the contact to the selected groups, false
     * deletes it from them.
     */
    private boolean mIsNeedAddToGroups;
    /**
     * Contact whose phone-book save was requested; the REQUEST_ADD_CONTACT result marks it as in
     * the phone book.
     */
    private Contact mTempSavedContact;

    /**
     * Puts the id under the same key that onCreate reads back, so callers should open this screen
     * only through this method.
     */
    public static Intent prepareFor(Context context, Long bubbleId) {
        Intent intent = new Intent(context, findGroupInfoForDesign());
        intent.putExtra("arg_group_bubble_id", bubbleId);
        return intent;
    }

    /**
     * Reads the design setting (falling back to the default design type) on every call, so a
     * changed setting takes effect the next time the screen opens.
     */
    private static Class findGroupInfoForDesign() {
        DesignType type = BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting(
                "design_type", Settings.DEFAULT_DESIGN_TYPE);
        return DESIGN_GROUP_INFO_MAP.get(type);
    }

    /**
     * Runs for any update event the bus delivers, including the one this class posts from
     * onPostResume; events that are not ok are ignored.
     */
    public void onEventMainThread(BubbleUpdatedEvent event) {
        if (event.isOk()) {
            logger.debug("BubbleUpdatedEvent {}", event.getData().getId());
            updateBubble();
            updateMembers();

            // Sets an OK result carrying this bubble's id, so the caller learns that this bubble
            // changed even if the user just backs out.
            Intent result = new Intent();
            result.putExtra("arg_key_result_updated_buble_id", mBubble.getId());
            this.setResult(Activity.RESULT_OK, result);

            updateLeaveButtonStatus();
        }
    }

    /**
     * Subclasses redraw the header fields of mBubble here.
     */
    abstract public void updateBubble();

    /**
     * Subclasses rebuild the member list here; it is also called on each window focus change and
     * after some menu actions.
     */
    abstract public void updateMembers();

    /**
     * Subclasses decide here whether the leave or delete control is offered.
     */
    abstract public void updateLeaveButtonStatus();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = BriviRioApplication.getImageLoader();
        mBubbleManager = getCoreService().getBubbleManager();
        mContactsManager = getCoreService().getContactsManager();

        // The default of -1 applies only when the extra is missing.
        Long bubbleId = getIntent().getLongExtra("arg_group_bubble_id", -1);

        mBubble = mBubbleManager.getBubble(bubbleId);
        // Reloads the cached entity so the title and the first render use current data.
        mBubble.refresh();

        // A bubble with a parent is a subgroup, which gets its own title.
        int textTitle = mBubble.getParent() == null ? R.string.title_group_info : R.string.title_subgroup_info;
        setTitle(textTitle);

        // Starts a server refresh of the bubble; the screen is expected to update through
        // BubbleUpdatedEvent.
        mBubbleManager.updateAllBubbleInfoServer(mBubble);
        mBroadcastMemberMenuDialog = (GroupMemberMenuDialog) getSupportFragmentManager()
                .findFragmentByTag("tag_bubble_member_menu_dialog");
        // Paired with unregister in onDestroy; without it, onEventMainThread is never called.
        getCoreService().getEventBus().register(this);
        mContactsManager.updateBlockedList();
    }

    @Override
    protected void onDestroy() {
        getCoreService().getEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Redraws members whenever focus changes, for example after a dialog or another activity
        // closes, so the list catches changes made there.
        updateMembers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave every pending field untouched, so onPostResume does nothing new.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_ADD_CONTACT:

                // Some contact apps return no data, so the newest contact URI is used to judge
                // whether a save happened.
                Uri newContactUri = data != null ? data.getData() : ContactsUtil.getNewestContactUri(this);
                // Both a URI and the remembered contact are required; without one of them the save
                // result is ignored.
                if (newContactUri != null && mTempSavedContact != null) {
                    mTempSavedContact.setIsInPhoneBook(true);
                    mContactsManager.update(mTempSavedContact);
                    updateMembers();
                }
                break;
            case 1:
                // Code 1 is the contact picker started by addMember; data is read without a null
                // check here.
                Contact result = (Contact) data.getSerializableExtra("contact_result");
                // For a top-level group whose subgroups do not include the contact, the subgroup
                // picker is opened so the user can choose more groups; otherwise the contact is
                // queued for this bubble alone unless it is already a member.
                if (mBubble.getParentId() == null
                        && BubbleUtils.contactIsNotMemberOfAnySubgroups(result, mBubble)) {
                    SubgroupPickerActivity.startAdd(mBubble, result, this);
                } else {
                    if (!BubbleUtils.contactIsMember(result, mBubble)) {
                        mIsNeedAddToGroups = true;
                        mNewContact = result;
                    } else {
                        Toast.makeText(this, R.string.broadcast_contact_already_member, Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            // Codes 64 and 65 both store the picked subgroups and contact; 64 queues an add and 65
            // queues a removal.
            case 64:
                mIsNeedAddToGroups = true;
                mSelectedSubgroups = (List<Bubble>) data.getSerializableExtra("SubgroupPickerActivity.ARG_KEY_SELECTED_SUBGROUPS");
                mNewContact = (Contact) data.getSerializableExtra(
                        "SubgroupPickerActivity.ARG_KEY_CONTACT");
                break;
            case 65:
                mIsNeedAddToGroups = false;
                mSelectedSubgroups = (List<Bubble>) data.getSerializableExtra("SubgroupPickerActivity.ARG_KEY_SELECTED_SUBGROUPS");
                mNewContact = (Contact) data.getSerializableExtra(
                        "SubgroupPickerActivity.ARG_KEY_CONTACT");
        }
    }

    /**
     * Pending work is handled here rather than in onActivityResult, after the activity has fully
     * resumed; the dialogs and event post below run in that state.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mNewContact != null) {
            if (mSelectedSubgroups != null) {
                if (mIsNeedAddToGroups) {
                    // The bubble itself is put at the front so it gets the same change; with
                    // subgroups [A, B] the call receives [mBubble, A, B].
                    mSelectedSubgroups.add(0, mBubble);
                    mBubbleManager.addMembersToGroupsFromUI(mSelectedSubgroups, mNewContact);
                    mNewContact = null;
                    // Cleared synchronously on the add path, so an unrelated later resume does not
                    // repeat the add.
                    mSelectedSubgroups.clear();
                } else {
                    mSelectedSubgroups.add(0, mBubble);
                    final ProgressDialog progressDialog = getProgressDialog();
                    progressDialog.show();
                    // In the removal path, mNewContact and the list are reset in onEnd and in
                    // onFailed.
                    mBubbleManager.deleteMembersFromGroupsAsync(mSelectedSubgroups, mNewContact,
                            new ResultListener() {
                                @Override
                                public void onEnd() {
                                    progressDialog.cancel();
                                    mNewContact = null;
                                    mSelectedSubgroups.clear();
                                }

                                @Override
                                public void onFailed() {
                                    progressDialog.cancel();
                                    mNewContact = null;
                                    mSelectedSubgroups.clear();
                                    CommonUtil.showNeedInternet(BaseGroupInfoActivity.this);
                                }
                            });
                }
            } else {
                // With no subgroup list, the contact is added to this bubble only, and the
                // progress dialog stays up until the listener reports back.
                final ProgressDialog progressDialog = getProgressDialog();
                progressDialog.show();
                mBubbleManager.addGroupMemberAsync(mBubble, mNewContact, new ResultListener() {
                    @Override
                    public void onEnd() {
                        progressDialog.cancel();
                        mNewContact = null;
                    }

                    @Override
                    public void onFailed() {
                        progressDialog.cancel();
                        mNewContact = null;
                        CommonUtil.showNeedInternet(BaseGroupInfoActivity.this);
                    }
                });
            }
            // Posted right after the async call starts, not when it completes, so the refresh can
            // run before the server answers.
            getCoreService().getEventBus().post(new BubbleUpdatedEvent(mBubble));
        }
    }

    @Override
    public void onBubbleMemberClick(BubbleMember member) {
        Long contactId = member.getContactId();
        // Tapping your own entry opens no menu.
        if (!mContactsManager.isMe(contactId)) {
            boolean isMainGroup = BubbleUtils.isMainBubble(mBubble);
            // The dialog gets this user's admin status, the member's admin status and whether this
            // is a main group, so it can choose which actions to offer.
            mBroadcastMemberMenuDialog = GroupMemberMenuDialog.newInstance(
                    2, member, isIAdminOf(mBubble), isMemberAdminOf(
                            mBubble, member), isMainGroup);
            mBroadcastMemberMenuDialog.show(getSupportFragmentManager(), "tag_bubble_member_menu_dialog");
        }
    }

    @Override
    public void onBubbleMemberAvatarClick(BubbleMember member) {
        showContactInfo(member);
    }

    private void showContactInfo(BubbleMember member) {
        Intent intent = BaseContactInfoActivity.prepareFor(BaseGroupInfoActivity.this,
                member.getContactId());
        startActivity(intent);
    }

    @Override
    public void onMenuItemClick(int menuType, final int menuId, final Boolean flagNeedRefresh,
            final BubbleMember member) {
        // May be null; only the phone-book action checks for that.
        final Contact contact = member.getContact();
        switch (menuId) {
            case R.id.menuGroupMemberDelete:
                // A member who is also in subgroups is sent to the subgroup picker, whose result
                // comes back as code 65; otherwise only this bubble is changed directly.
                if (BubbleUtils.contactIsMemberOfAnySubgroups(contact, mBubble)) {
                    SubgroupPickerActivity.startRemove(mBubble, contact, this);
                } else {
                    mBroadcastMemberMenuDialog.dismiss();
                    final ProgressDialog progressDialog = getProgressDialog();
                    progressDialog.show();
                    mBubbleManager.deleteGroupMemberAsync(member, mBubble,
                            new ResultListener() {
                                @Override
                                public void onEnd() {
                                    progressDialog.cancel();
                                }

                                @Override
                                public void onFailed() {
                                    progressDialog.cancel();
                                    CommonUtil.showNeedInternet(BaseGroupInfoActivity.this);
                                }
                            });
                }
                mBroadcastMemberMenuDialog.dismiss();
                break;
            case R.id.menuGroupMemberShowContactInfo:
                mBroadcastMemberMenuDialog.dismiss();
                showContactInfo(member);
                break;
            case R.id.menuGroupMemberSendMessage:
                // Opens, or first creates, the one-to-one chat with the member.
                Bubble bubble = mBubbleManager.getOrCreateMainSingle(contact);
                startActivity(BaseChatActivity.prepareFor(BaseGroupInfoActivity.this, bubble.getId()));
                mBroadcastMemberMenuDialog.dismiss();
                break;
            case R.id.menuGroupMemberAddAdminRole:
                // If the contact is not in every related bubble, the grant waits for the
                // confirmation dialog and finishes in onButtonTwoClick; otherwise it is granted at
                // once.
                if (!BubbleUtils.isMemberOfAllBubbles(member.getBubble(), contact)) {
                    showAllGroupAdminDialog(member);
                } else {
                    mBubbleManager.grandGroupAdminRoleFromUI(member.getBubble(), contact);
                }
                updateMembers();
                mBroadcastMemberMenuDialog.dismiss();
                break;
            case R.id.menuGroupMemberRevokeAdminRole:
                mBubbleManager.revokeGroupAdminRoleFromUI(member.getBubble(), contact);
                mBroadcastMemberMenuDialog.dismiss();
                break;
            case R.id.menuGroupMemberAddToPhoneBook:
                if (contact == null) {
                    logger.error("add to phone book, contact is null, bubble member {}", LogUtils.prepareDebugInfo("", member));
                } else {
                    logger.debug("add to phone book, contact {}, is in phoneBook {}", contact, contact.getIsInPhoneBook());
                }
                // Nothing happens when there is no contact or it is already saved; the dialog is
                // still dismissed below.
                if (contact == null || contact.getIsInPhoneBook()) {
                    // nothing to do
                } else {
                    // Builds one phone entry marked as a BriviRio number, so the system
                    // add-contact screen opens prefilled with the name, number and avatar.
                    ContactItem item = new ContactItem();
                    item.setIsBriviRio(true);
                    item.setType(ContactType.PHONE);
                    item.setValue(contact.getPhoneNumber());

                    List<ContactItem> phones = new ArrayList<>();
                    phones.add(item);
                    // Remembered so the REQUEST_ADD_CONTACT result knows which contact to mark as
                    // saved.
                    mTempSavedContact = contact;

                    Intent intent = getCoreService()
                            .getContactsManager()
                            .createIntentForAddContact(contact.getName(), phones, AvatarUtils.getCurrentAvatarUrl(contact));
                    startActivityForResult(intent, REQUEST_ADD_CONTACT);
                }

                mBroadcastMemberMenuDialog.dismiss();
                break;
        }
    }

    @Override
    public void onButtonOneClick(int dialodCode, Bundle paramsValue) {

    }

    @Override
    public void onButtonTwoClick(int dialodCode, Bundle paramsValue) {
        switch (dialodCode) {
            case REQUEST_CODE_ALL_GROUP_ADMIN_DIALOG:
                BubbleMember member = (BubbleMember) paramsValue.getSerializable(
                        "ARG_KEY_SERIALIZABLE_PARAM");
                // An entity rebuilt from a Bundle has no DAO session, and getBubble and getContact
                // need one, so the session is attached before they are called.
                member.__setDaoSession(getCoreService().getDaoSession());
                mBubbleManager.grandGroupAdminRoleFromUI(member.getBubble(), member.getContact());
                break;
            // 249 is the leave confirmation from deleteGroup: the result reports the bubble as
            // deleted to the caller, but the screen stays open and only its leave control is
            // refreshed.
            case 249:
                Bubble bubble = (Bubble) paramsValue.getSerializable("arg_key_bubble");
                bubble.__setDaoSession(getCoreService().getDaoSession());
                final Intent result = new Intent();
                result.putExtra("arg_key_result_deleted_bubble_id", bubble.getId());
                mBubbleManager.leaveGroupFromUI(bubble);
                setResult(Activity.RESULT_OK, result);
                updateLeaveButtonStatus();
                break;
            // 250 is the delete confirmation: the id is read before the async call, and the
            // activity finishes only on success; on failure it stays open and shows the internet
            // message.
            case 250:
                final Bubble dialogBubble = (Bubble) paramsValue.getSerializable("arg_key_bubble");
                dialogBubble.__setDaoSession(getCoreService().getDaoSession());
                final Long dialogBubbleId = dialogBubble.getId();
                final ProgressDialog progressDialog = getProgressDialog();
                progressDialog.show();
                mBubbleManager.deleteBubbleAsync(dialogBubble, new ResultListener() {
                    @Override
                    public void onEnd() {
                        progressDialog.cancel();
                        Intent result = new Intent();
                        result.putExtra("arg_key_result_deleted_bubble_id", dialogBubbleId);
                        BaseGroupInfoActivity.this.setResult(Activity.RESULT_OK, result);
                        finish();
                    }

                    @Override
                    public void onFailed() {
                        progressDialog.cancel();
                        CommonUtil.showNeedInternet(BaseGroupInfoActivity.this);
                    }
                });
                break;
        }
    }

    /**
     * The member travels inside the dialog's arguments and returns in onButtonTwoClick's Bundle
     * under ARG_KEY_SERIALIZABLE_PARAM.
     */
    private void showAllGroupAdminDialog(BubbleMember member) {

        YesNoDialog dialog = YesNoDialog.newInstance(R.string.all_group_admin_dialog_title,
                R.string.all_group_admin_dialog_subtitle,
                R.string.button_yes,
                R.string.button_no,
                REQUEST_CODE_ALL_GROUP_ADMIN_DIALOG,
                member);
        // Shown without a tag, so the dialog is not restored into a field when the activity is
        // recreated.
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * The picked contact returns to onActivityResult under request code 1.
     */
    public void addMember() {
        Intent intent = ContactsActivity.prepareForSingleChat(this);
        ContactsActivity.showOnlyBobConContacts(intent);
        startActivityForResult(intent, 1);
    }

    /**
     * If the group was already left or this user is its admin, the delete dialog (code 250) is
     * shown; otherwise the leave dialog (code 249) is shown.
     */
    public void deleteGroup() {
        if (mBubble.getIsLeft() || mBubbleManager.isMeAdminOf(mBubble)) {
            GroupDeleteDialog.newInstance(mBubble, 250,
                    R.string.group_delete_dialog_title, R.string.group_delete_dialog_subtitle).show(
                    getSupportFragmentManager(), null);
        } else {
            GroupDeleteDialog.newInstance(mBubble, 249,
                    R.string.group_leave_dialog_title, R.string.group_leave_dialog_subtitle).show(
                    getSupportFragmentManager(), null);
        }
    }

    /**
     * Requires a loaded bubble, admin rights and that the group has not been left; leaving removes
     * admin abilities on this screen.
     */
    public boolean hasAdminPermission() {
        return mBubble != null && isIAdminOf(mBubble) && !mBubble.getIsLeft();
    }

    /**
     * Rename is handled by the shared context-action code in the parent class.
     */
    public void rename() {
        onMenuAction(ContextMenuManager.ContextAction.RENAME, mBubble, null);
    }
}
