package com.brivirio.messenger.core.manager;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.utils.BubbleUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * <p/>
 *  This Manager provides an access to app components where some actions on Bubble can be applied (like:
 *  edit, delete, save, etc). So this class provides a layer that is responsible for building List
 *  that represent a context menu on different scenes in app.
 *
 *  Depending on scene and Bubble basic context menu list is populated.
 *
 *  In case when user selecting a Bubble in Home Activity this manager is checking additional parameters
 *  of this Bubble:
 *  - if Bubble is Group and user is as admin in this Group then this admin actions are added to the context menu
 *  - if Bubble is Group and user is not this Group admin then there are some Group participants specific actions
 *
 *  Than context menu list items is modified depending on app settings (some Designs is limiting specific
 *  menu items when such menu items is implemented differently for that Design)
 */

public class ContextMenuManager extends BaseManager {

    /**
     * Stays null until allManagersCreated runs, so isIAdminOf, and every menu builder that reaches
     * it for a GROUP bubble, throws a NullPointerException if called before then.
     */
    private ContactsManager mContactsManager;

    public ContextMenuManager(CoreService coreService) {
        super(coreService);
    }

    @Override
    public void allManagersCreated() {
        // Looked up here rather than in the constructor, because this hook runs only once all
        // managers exist. The constructor may run before the contacts manager has been created.
        mContactsManager = mCoreService.getContactsManager();
    }


    /**
     * Helps to create list of items for context menu on Home Screen, in case when user selecting a Bubble
     * @param bubble item in Home Screen
     * @return list of context menu items
     */
    public List<ContextMenuItem> getForHomeMenuItems(Bubble bubble) {
        // A new list is built on every call, so callers may modify the result without affecting
        // later menus.
        List<ContextMenuItem> result = new ArrayList<>();
        // A switch on a null enum throws NullPointerException, so getType() must not return null.
        // Any type other than the three listed here falls through and yields an empty list.
        switch (bubble.getType()) {
            case BROADCAST:
                result.add(buildItem(R.string.menu_bubble_broadcast_change_color, ContextAction.CHANGE_COLOR, false));
                result.add(buildItem(R.string.menu_bubble_broadcast_show_broadcast_info, ContextAction.SHOW_INFO, false));
                result.add(buildItem(R.string.menu_bubble_broadcast_clear_broadcast, ContextAction.CLEAR, false));
                result.add(buildItem(R.string.menu_bubble_broadcast_rename, ContextAction.RENAME, false));
                result.add(buildItem(R.string.menu_bubble_broadcast_delete, ContextAction.DELETE, false));
                // In every branch the compound items (FIX, MUTE, MUTE_ALL) are added after all
                // plain items. Keep new plain items above them to preserve that grouping.
                result.add(buildItem(R.string.menu_bubble_broadcast_hold, ContextAction.FIX, true));
                break;
            case SINGLE: {
                // A null parent id marks a root bubble. Any non-null parent makes this a sub
                // bubble (theme) and selects the shorter menu below.
                if (bubble.getParentId() == null) { // root bubble
                    result.add(buildItem(R.string.menu_bubble_single_create_theme, ContextAction.CREATE_SUB_CHAT, false));
                    result.add(buildItem(R.string.menu_bubble_single_contact_info, ContextAction.SHOW_INFO, false));
                    result.add(buildItem(R.string.menu_bubble_single_sound, ContextAction.SELECT_NOTIFICATION_SOUND, false));
                    result.add(buildItem(R.string.menu_bubble_single_add_chat_link, ContextAction.ADD_CHAT_LINK, false));
                    result.add(buildItem(R.string.menu_bubble_single_delete_chat, ContextAction.DELETE, false));
                    result.add(buildItem(R.string.menu_bubble_single_clear_chat, ContextAction.CLEAR, false));
                    result.add(buildItem(R.string.menu_bubble_single_save_chat, ContextAction.SAVE, false));
                    result.add(buildItem(R.string.menu_bubble_single_send_chat_via_email, ContextAction.SEND, false));
                    result.add(buildItem(R.string.menu_bubble_single_fix_chat, ContextAction.FIX, true));
                    result.add(buildItem(R.string.menu_bubble_single_mute, ContextAction.MUTE, true));
                    result.add(buildItem(R.string.menu_bubble_single_all_mute, ContextAction.MUTE_ALL, true));
                } else { // subBubble (Theme)
                    result.add(buildItem(R.string.menu_bubble_sub_single_edit, ContextAction.EDIT, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_rename, ContextAction.RENAME, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_add_remove_picture, ContextAction.CHANGE_PICTURE, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_delete, ContextAction.DELETE, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_clear, ContextAction.CLEAR, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_save, ContextAction.SAVE, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_send_email, ContextAction.SEND, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_mute, ContextAction.MUTE, true));
                }
            }
            // This break sits after the case block, not inside it. Removing it lets SINGLE fall
            // through and also add the GROUP items.
            break;
            case GROUP: {
                if (bubble.getParentId() == null) { // root bubble
                    // Admin status is checked against the current user's contact on every call, so
                    // the same bubble can produce different menus as its admin list changes.
                    if (isIAdminOf(bubble)) {
                        result.add(buildItem(R.string.menu_bubble_group_create_edit_subgroup, ContextAction.CREATE_SUB_CHAT, false));
                        result.add(buildItem(R.string.menu_bubble_group_rename, ContextAction.RENAME, false));
                        result.add(buildItem(R.string.menu_bubble_group_picture, ContextAction.CHANGE_PICTURE, false));
                        result.add(buildItem(R.string.menu_bubble_group_select_notification, ContextAction.SELECT_NOTIFICATION_SOUND, false));
                        result.add(buildItem(R.string.menu_bubble_group_add_chat_link, ContextAction.ADD_CHAT_LINK, false));
                        result.add(buildItem(R.string.menu_bubble_group_delete_group, ContextAction.DELETE, false));
                        result.add(buildItem(R.string.menu_bubble_group_clear_chat, ContextAction.CLEAR, false));
                        result.add(buildItem(R.string.menu_bubble_group_archive_chat, ContextAction.SAVE, false));
                        result.add(buildItem(R.string.menu_bubble_group_send_chat_email, ContextAction.SEND, false));
                        result.add(buildItem(R.string.menu_bubble_group_fix, ContextAction.FIX, true));
                        result.add(buildItem(R.string.menu_bubble_group_mute, ContextAction.MUTE, true));
                        result.add(buildItem(R.string.menu_bubble_group_all_mute, ContextAction.MUTE_ALL, true));
                    } else { // I'm participant
                        result.add(buildItem(R.string.menu_bubble_group_change_color, ContextAction.CHANGE_COLOR, false));
                        result.add(buildItem(R.string.menu_bubble_group_select_notification, ContextAction.SELECT_NOTIFICATION_SOUND, false));
                        result.add(buildItem(R.string.menu_bubble_group_add_chat_link, ContextAction.ADD_CHAT_LINK, false));
                        // Exactly one of DELETE or LEAVE is added. Once the group has been left,
                        // only deletion is offered in place of leaving.
                        if (bubble.getIsLeft()) {
                            result.add(buildItem(R.string.menu_bubble_group_delete_group, ContextAction.DELETE, false));
                        } else {
                            result.add(buildItem(R.string.menu_bubble_group_leave_group, ContextAction.LEAVE, false));
                        }
                        result.add(buildItem(R.string.menu_bubble_group_clear_chat, ContextAction.CLEAR, false));
                        result.add(buildItem(R.string.menu_bubble_group_archive_chat, ContextAction.SAVE, false));
                        result.add(buildItem(R.string.menu_bubble_group_send_chat_email, ContextAction.SEND, false));
                        result.add(buildItem(R.string.menu_bubble_group_fix, ContextAction.FIX, true));
                        result.add(buildItem(R.string.menu_bubble_group_mute, ContextAction.MUTE, true));
                        result.add(buildItem(R.string.menu_bubble_group_all_mute, ContextAction.MUTE_ALL, true));
                    }
                } else { // subBubbles
                    if (isIAdminOf(bubble)) {
                        result.add(buildItem(R.string.menu_bubble_group_edit_subgroup, ContextAction.EDIT, false));
                        result.add(buildItem(R.string.menu_bubble_group_rename_subgroup, ContextAction.RENAME, false));
                        result.add(buildItem(R.string.menu_bubble_group_picture_subgroup, ContextAction.CHANGE_PICTURE, false));
                        result.add(buildItem(R.string.menu_bubble_group_delete_subgroup, ContextAction.DELETE, false));
                        result.add(buildItem(R.string.menu_bubble_group_clear_subgroup, ContextAction.CLEAR, false));
                        result.add(buildItem(R.string.menu_bubble_group_archive_subgroup, ContextAction.SAVE, false));
                        result.add(buildItem(R.string.menu_bubble_group_send_subgroup, ContextAction.SEND, false));
                        result.add(buildItem(R.string.menu_bubble_group_mute_subgroup, ContextAction.MUTE, true));
                    } else { // subBubbles and IAmParticipant
                        result.add(buildItem(R.string.menu_bubble_group_change_color_subgroup, ContextAction.CHANGE_COLOR, false));
                        if (bubble.getIsLeft()) {
                            result.add(buildItem(R.string.menu_bubble_group_delete_group, ContextAction.DELETE, false));
                        } else {
                            result.add(buildItem(R.string.menu_bubble_group_leave_group, ContextAction.LEAVE, false));
                        }
                        result.add(buildItem(R.string.menu_bubble_group_clear_subgroup, ContextAction.CLEAR, false));
                        result.add(buildItem(R.string.menu_bubble_group_archive_subgroup, ContextAction.SAVE, false));
                        result.add(buildItem(R.string.menu_bubble_group_send_subgroup, ContextAction.SEND, false));
                        result.add(buildItem(R.string.menu_bubble_group_mute_subgroup, ContextAction.MUTE, true));
                    }
                }
            }
            break;
        }
        return result;
    }

    /**
     * Helps to create list of items for the context menu in edit mode
     * @param bubble selected Bubble
     *
     * - `SHOW_INFO` action to see and update info for Bubble;
     * - `CHANGE_COLOR` for changing the color;
     * - `CLEAR` to clear the messages to this Bubble;
     * - `SAVE` to export conversation between you and the Bubble or Group;
     * - `SEND` the conversation via email;
     * - `MUTE` contact or group;
     * - `MUTE_ALL` groups and contacts in this Bubble tree;
     * - `CHANGE_PICTURE` to add a new picture;
     * - `RENAME` to rename a Bubble or theme;
     * - `DELETE` the Bubble.
     *
     * @return list of context menu items
     */
    public List<ContextMenuItem> getForEditMenuItems(Bubble bubble) {
        // A new list is built on every call. Types other than BROADCAST, SINGLE and GROUP give an
        // empty list.
        List<ContextMenuItem> result = new ArrayList<>();
        switch (bubble.getType()) {
            case BROADCAST:
                result.add(buildItem(R.string.menu_bubble_broadcast_change_color, ContextAction.CHANGE_COLOR, false));
                result.add(buildItem(R.string.menu_bubble_broadcast_show_broadcast_info, ContextAction.SHOW_INFO, false));
                result.add(buildItem(R.string.menu_bubble_broadcast_rename, ContextAction.RENAME, false));
                result.add(buildItem(R.string.menu_bubble_broadcast_clear_broadcast, ContextAction.CLEAR, false));
                break;
            case SINGLE: {
                // The edit menu for a root single bubble omits CREATE_SUB_CHAT, DELETE, FIX and
                // ADD_CHAT_LINK, which the home menu offers.
                if (bubble.getParentId() == null) { // root bubble
                    result.add(buildItem(R.string.menu_bubble_single_contact_info, ContextAction.SHOW_INFO, false));
                    result.add(buildItem(R.string.menu_bubble_single_clear_chat, ContextAction.CLEAR, false));
                    result.add(buildItem(R.string.menu_bubble_single_save_chat, ContextAction.SAVE, false));
                    result.add(buildItem(R.string.menu_bubble_single_send_chat_via_email, ContextAction.SEND, false));
                    result.add(buildItem(R.string.menu_bubble_single_mute, ContextAction.MUTE, true));
                    result.add(buildItem(R.string.menu_bubble_single_all_mute, ContextAction.MUTE_ALL, true));
                } else { // subBubble (Theme)
                    result.add(buildItem(R.string.menu_bubble_sub_single_rename, ContextAction.RENAME, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_add_remove_picture, ContextAction.CHANGE_PICTURE, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_delete, ContextAction.DELETE, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_clear, ContextAction.CLEAR, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_save, ContextAction.SAVE, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_send_email, ContextAction.SEND, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_mute, ContextAction.MUTE, true));
                }
            }
            break;
            case GROUP: {
                // The root group edit menu does no admin check, so admins and participants get the
                // same five items here.
                if (bubble.getParentId() == null) { // root bubble
                    result.add(buildItem(R.string.menu_bubble_group_clear_chat, ContextAction.CLEAR, false));
                    result.add(buildItem(R.string.menu_bubble_group_archive_chat, ContextAction.SAVE, false));
                    result.add(buildItem(R.string.menu_bubble_group_send_chat_email, ContextAction.SEND, false));
                    result.add(buildItem(R.string.menu_bubble_group_mute, ContextAction.MUTE, true));
                    result.add(buildItem(R.string.menu_bubble_group_all_mute, ContextAction.MUTE_ALL, true));
                } else { // subBubbles
                    if (isIAdminOf(bubble)) {
                        result.add(buildItem(R.string.menu_bubble_group_rename_subgroup, ContextAction.RENAME, false));
                        result.add(buildItem(R.string.menu_bubble_group_picture_subgroup, ContextAction.CHANGE_PICTURE, false));
                        result.add(buildItem(R.string.menu_bubble_group_delete_subgroup, ContextAction.DELETE, false));
                        result.add(buildItem(R.string.menu_bubble_group_clear_subgroup, ContextAction.CLEAR, false));
                        result.add(buildItem(R.string.menu_bubble_group_archive_subgroup, ContextAction.SAVE, false));
                        result.add(buildItem(R.string.menu_bubble_group_send_subgroup, ContextAction.SEND, false));
                        result.add(buildItem(R.string.menu_bubble_group_mute_subgroup, ContextAction.MUTE, true));
                    } else { // subBubbles and IAmParticipant
                        result.add(buildItem(R.string.menu_bubble_group_clear_subgroup, ContextAction.CLEAR, false));
                        result.add(buildItem(R.string.menu_bubble_group_archive_subgroup, ContextAction.SAVE, false));
                        result.add(buildItem(R.string.menu_bubble_group_send_subgroup, ContextAction.SEND, false));
                        result.add(buildItem(R.string.menu_bubble_group_mute_subgroup, ContextAction.MUTE, true));
                    }
                }
            }
            break;
        }
        return result;
    }

    /**
     * - `DELETE` to delete a sub Bubble;
     * - `CHANGE_BACKGROUND` of the chat;
     * - `SELECT_NOTIFICATION_SOUND` to select the notification sound;
     * - `SEARCH` inside messages of the conversation;
     * - `CHANGE_COLOR` of the Bubble;
     * - `CLEAR` conversation among the bubble;
     * - `SAVE` the conversation;
     * - `SEND` the conversation via email;
     * - `MUTE` contact or group;
     * - `VOTE_LIST` to display all polls created in Conversation
     * <p/>
     * @return list of context menu items
     */
    public List<ContextMenuItem> getForChatMenuItems(Bubble bubble) {
        // A new list is built on every call. The design setting is re-read for each branch that
        // asks for it, so a design change shows up the next time a menu is built.
        List<ContextMenuItem> result = new ArrayList<>();
        switch (bubble.getType()) {
            case BROADCAST:
                // CHANGE_BACKGROUND is added only when the design allows it. When present, it is
                // always the first item of the chat menu.
                if(isNeedBackgroundChange()){
                    result.add(buildItem(R.string.menu_bubble_single_change_background, ContextAction.CHANGE_BACKGROUND, false));
                }
                result.add(buildItem(R.string.chat_search, ContextAction.SEARCH, false));
                result.add(buildItem(R.string.menu_bubble_broadcast_change_color, ContextAction.CHANGE_COLOR, false));
                result.add(buildItem(R.string.menu_bubble_broadcast_clear_broadcast, ContextAction.CLEAR, false));
                break;
            case SINGLE: {
                if (bubble.getParentId() == null) { // root bubble
                    if(isNeedBackgroundChange()){
                        result.add(buildItem(R.string.menu_bubble_single_change_background, ContextAction.CHANGE_BACKGROUND, false));
                    }
                    result.add(buildItem(R.string.menu_bubble_single_sound, ContextAction.SELECT_NOTIFICATION_SOUND, false));
                    result.add(buildItem(R.string.chat_search, ContextAction.SEARCH, false));
                    result.add(buildItem(R.string.menu_bubble_single_save_chat, ContextAction.SAVE, false));
                    result.add(buildItem(R.string.menu_bubble_single_send_chat_via_email, ContextAction.SEND, false));
                    result.add(buildItem(R.string.menu_bubble_single_clear_chat, ContextAction.CLEAR, false));
                    result.add(buildItem(R.string.menu_bubble_single_mute, ContextAction.MUTE, true));
                } else { // subBubble (Theme)
                    if(isNeedBackgroundChange()){
                        result.add(buildItem(R.string.menu_bubble_single_change_background, ContextAction.CHANGE_BACKGROUND, false));
                    }
                    result.add(buildItem(R.string.chat_search, ContextAction.SEARCH, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_delete, ContextAction.DELETE, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_clear, ContextAction.CLEAR, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_save, ContextAction.SAVE, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_send_email, ContextAction.SEND, false));
                    result.add(buildItem(R.string.menu_bubble_sub_single_mute, ContextAction.MUTE, true));
                }
            }
            break;
            case GROUP: {
                if (bubble.getParentId() == null) { // root bubble
                    if(isNeedBackgroundChange()){
                        result.add(buildItem(R.string.menu_bubble_group_change_background, ContextAction.CHANGE_BACKGROUND, false));
                    }
                    result.add(buildItem(R.string.menu_bubble_group_select_notification, ContextAction.SELECT_NOTIFICATION_SOUND, false));
                    // VOTE_LIST appears only in GROUP chat menus, for root groups and for sub
                    // groups alike.
                    result.add(buildItem(R.string.polls, ContextAction.VOTE_LIST, false));
                    result.add(buildItem(R.string.chat_search, ContextAction.SEARCH, false));
                    result.add(buildItem(R.string.menu_bubble_group_archive_chat, ContextAction.SAVE, false));
                    result.add(buildItem(R.string.menu_bubble_group_send_chat_email, ContextAction.SEND, false));
                    result.add(buildItem(R.string.menu_bubble_group_clear_chat, ContextAction.CLEAR, false));
                    result.add(buildItem(R.string.menu_bubble_group_mute, ContextAction.MUTE, true));
                } else { // subBubbles
                    // Admins of a sub group also get DELETE. The participant branch below is
                    // identical apart from that item.
                    if (isIAdminOf(bubble)) {
                        if(isNeedBackgroundChange()){
                            result.add(buildItem(R.string.menu_bubble_single_change_background, ContextAction.CHANGE_BACKGROUND, false));
                        }
                        result.add(buildItem(R.string.polls, ContextAction.VOTE_LIST, false));
                        result.add(buildItem(R.string.chat_search, ContextAction.SEARCH, false));
                        result.add(buildItem(R.string.menu_bubble_group_delete_subgroup, ContextAction.DELETE, false));
                        result.add(buildItem(R.string.menu_bubble_group_clear_subgroup, ContextAction.CLEAR, false));
                        result.add(buildItem(R.string.menu_bubble_group_archive_subgroup, ContextAction.SAVE, false));
                        result.add(buildItem(R.string.menu_bubble_group_send_subgroup, ContextAction.SEND, false));
                        result.add(buildItem(R.string.menu_bubble_group_mute_subgroup, ContextAction.MUTE, true));
                    } else { // subBubbles and IAmParticipant
                        if(isNeedBackgroundChange()){
                            result.add(buildItem(R.string.menu_bubble_single_change_background, ContextAction.CHANGE_BACKGROUND, false));
                        }
                        result.add(buildItem(R.string.polls, ContextAction.VOTE_LIST, false));
                        result.add(buildItem(R.string.chat_search, ContextAction.SEARCH, false));
                        result.add(buildItem(R.string.menu_bubble_group_clear_subgroup, ContextAction.CLEAR, false));
                        result.add(buildItem(R.string.menu_bubble_group_archive_subgroup, ContextAction.SAVE, false));
                        result.add(buildItem(R.string.menu_bubble_group_send_subgroup, ContextAction.SEND, false));
                        result.add(buildItem(R.string.menu_bubble_group_mute_subgroup, ContextAction.MUTE, true));
                    }
                }
            }
            break;
        }
        return result;
    }

    /**
     * check app design setting
     * @return true if design supports a background changing
     */
    private boolean isNeedBackgroundChange(){
        // Read on every call rather than cached. When "design_type" is unset,
        // Settings.DEFAULT_DESIGN_TYPE is used.
        DesignType settingsDefType = mSettingsHelperPref.getSetting("design_type", Settings.DEFAULT_DESIGN_TYPE);
        // equals is called on the constant, so a null setting does not throw and counts as a
        // design that allows background changes.
        return (!DesignType.BUSINESSV2.equals(settingsDefType));
    }
    /**
     * Provides the info whether I admin of provided Bubble
     * @param bubble to check
     * @return true if I'm the admin false otherwise
     */
    public boolean isIAdminOf(Bubble bubble) {
        // Delegates to BubbleUtils with the current user's contact. The result is only as current
        // as getMyContact().
        return BubbleUtils.isAdminOf(mContactsManager.getMyContact(), bubble);
    }

    /**
     * Provides the info whether provided contact is admin of provided bubble or not
     * @param bubble to check
     * @param contact to check
     * @return true if contact is admin of the bubble, false otherwise
     */
    public boolean isUserAdminOf(Bubble bubble, Contact contact) {
        // Parameters arrive as (bubble, contact) but are passed on as (contact, bubble), matching
        // the BubbleUtils argument order.
        return BubbleUtils.isAdminOf(contact, bubble);
    }

    /**
     * Helper method for collecting context menu item, for different scenes in the app
     * @param nameResId resource id of the item to be shown
     * @param action action performed by the item when selected by the user
     * @param isCompound compound flag of the item
     * @return context menu item
     */
    private ContextMenuItem buildItem(int nameResId, ContextAction action, boolean isCompound) {
        // The label is resolved to a String when the item is built, using the context's resources
        // at that moment. Items already built keep their old text after a configuration or locale
        // change.
        return new ContextMenuItem(getContext().getString(nameResId), action, isCompound);
    }

    /**
     * Container for menu item representation.
     */
    public class ContextMenuItem {

        /**
         * Inner, non-static class, so each item keeps a reference to the enclosing manager. The
         * package-private constructor below means items are created within this package, in this
         * file through buildItem.
         */
        private String name;
        private ContextAction action;
        /**
         * Set once in the constructor and never changed, because no setters exist.
         */
        private boolean isCompound;

        ContextMenuItem(String name, ContextAction action, boolean isCompound) {
            this.name = name; // todo make resource ID but not String
            this.action = action;
            this.isCompound = isCompound;
        }

        public String getName() {
            return name;
        }

        public ContextAction getAction() {
            return action;
        }

        public boolean isCompound() {
            return isCompound;
        }
    }

    /**
     * Collection of available actions on Bubble
     */
    public enum ContextAction {
        /**
         * CREATE_SUB_CHAT to create a theme within the Bubble
         */
        CREATE_SUB_CHAT,
        /**
         * SHOW_INFO action to see and update info for Bubble
         */
        SHOW_INFO,
        /**
         * RENAME the Bubble
         */
        RENAME,
        /**
         * CLEAR the messages in Conversation
         */
        CLEAR,
        /**
         * SELECT_NOTIFICATION_SOUND to select a notification sound
         */
        SELECT_NOTIFICATION_SOUND,
        /**
         * LEAVE the group
         */
        LEAVE,
        /**
         * ADD_CHAT_LINK to create a shareable chat link for the Bubble
         */
        ADD_CHAT_LINK,
        /**
         * FIX a Bubble on the home screen
         */
        FIX,
        /**
         * DELETE the Bubble
         */
        DELETE,
        /**
         * SAVE (export) conversation between you and the Bubble or Group
         */
        SAVE,
        /**
         * SEND the conversation via email
         */
        SEND,
        /**
         * EDIT the theme
         */
        EDIT,
        /**
         * MUTE contact or group
         */
        MUTE,
        /**
         * MUTE_ALL groups and contacts in the Bubble
         */
        MUTE_ALL,
        /**
         * CHANGE_COLOR for changing the color
         */
        CHANGE_COLOR,
        /**
         * CHANGE_PICTURE to add a new picture
         */
        CHANGE_PICTURE,
        /**
         * CHANGE_BACKGROUND of the chat
         */
        CHANGE_BACKGROUND,
        /**
         * Search inside messages of the conversation
         */
        SEARCH,
        /**
         * VOTE_LIST View list of all polls created in Conversation
         */
        VOTE_LIST;

    }
}
