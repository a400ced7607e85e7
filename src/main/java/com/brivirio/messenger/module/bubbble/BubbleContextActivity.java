/*
 * Turns context-menu actions on a chat bubble into dialogs, other activities and manager calls,
 * then completes them when their results come back. onMenuAction stores the chosen bubble in
 * mLastSelectedBubble, and the later callbacks (onActivityResult, onRequestPermissionsResult and
 * the dialog button handlers) act either on that stored bubble or on the bubble carried in the
 * dialog arguments. The stored bubble's id survives activity recreation through the saved-state
 * bundle and is reloaded from BubbleManager in onCreate. Each flow is matched back to its step by
 * request code alone. Changing a picture runs gallery or camera, then decoding on a worker thread,
 * then a square crop, then the avatar update.
 */
package com.brivirio.messenger.module.bubbble;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.BubbleMember;
import com.brivirio.messenger.common.db.BubbleType;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.dialog.AbstractDialogFragment;
import com.brivirio.messenger.core.event.bubble.DecideBubbleEvent;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ContextMenuManager;
import com.brivirio.messenger.core.manager.ContextMenuManager.ContextAction;
import com.brivirio.messenger.core.manager.ContextMenuManager.ContextMenuItem;
import com.brivirio.messenger.core.manager.notification.NotificationManager;
import com.brivirio.messenger.module.bubbble.dialog.BubbleMenuDialogFragment;
import com.brivirio.messenger.module.chat.ChatDeleteDialog;
import com.brivirio.messenger.module.edit.RenameActivity;
import com.brivirio.messenger.module.main.BubbleDeleteDialog;
import com.brivirio.messenger.module.main.MultipleBubbleDeleteDialog;
import com.brivirio.messenger.module.profile.DeleteSingleImageActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.BubbleUtils;
import com.brivirio.messenger.utils.CommonUtil;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.PredicateUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base for screens that show bubbles; subclasses inherit the menu routing and dialog
 * callbacks. The request codes below must stay distinct, since results are told apart only by
 * these numbers.
 */
public abstract class BubbleContextActivity extends BaseActivity implements AbstractDialogFragment.OnDialogButtonClickListener {

    /**
     * Request codes in use: 248 to 255 and 270, each used once.
     */
    public final static int REQUEST_CODE_BUBBLE_DELETE_DIALOG = 250;
    protected final static int REQUEST_CODE_BUBBLE_LEAVE_DIALOG = 249;
    private final static int REQUEST_CODE_BUBBLE_SOUND = 251;
    private static final int REQUEST_CODE_BUBBLE_RENAME = 248;
    /**
     * Fragment tag used both when showing the menu and when finding it again after recreation, so
     * closeBubbleMenu can dismiss a menu that an earlier instance showed.
     */
    public static final String TAG_BUBBLE_MENU_DIALOG = "tag_bubble_menu_dialog";
    public static final int REQUEST_CODE_MULTIPLE_BUBBLE_DELETE_DIALOG = 270;
    protected static final int REQUEST_SELECT_IMAGE = 253;
    public static final int REQUEST_CODE_BUBBLE_DELETE_OR_SAVE_DIALOG = 252;
    private static final int REQUEST_PERMISSION_SELECT_GROUP_IMAGE = 254;
    public static final int REQUEST_PERMISSION_FOR_CALL = 255;
    /**
     * Bundle key for the stored bubble id; a stored or default value of 0 means no bubble to
     * restore.
     */
    private static final String KEY_LAST_SELECTED_BUBBLE = "key_last_selected_bubble";
    /**
     * Pin limit checked in the FIX action: with 2 pinned a third is allowed, with 3 pinned the
     * request is refused with a toast.
     */
    public static final long MAX_FIXED_BUBBLES_COUNT = 3;

    private BubbleMenuDialogFragment mBubbleMenuDialog;
    /**
     * Target of the pending flow. It is set by onMenuAction, changePicture and chatCall, and read
     * by the result and permission callbacks.
     */
    private Bubble mLastSelectedBubble;
    private ContextMenuManager mContextMenuManager;
    private NotificationManager mNotificationManager;
    private BubbleManager mBubbleManager;

    /**
     * Re-checks for bubbles awaiting a keep-or-delete decision when the event reports success.
     */
    public void onEventMainThread(DecideBubbleEvent event) {
        if (event.isOk()) {
            showDecideDialogIfNeed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContextMenuManager = getCoreService().getContextMenuManager();
        mNotificationManager = getCoreService().getNotificationManager();
        mBubbleManager = getCoreService().getBubbleManager();
        // Looks up the menu dialog already attached after recreation, so the field is not left
        // null while that menu is still on screen.
        mBubbleMenuDialog = (BubbleMenuDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(TAG_BUBBLE_MENU_DIALOG);
        // Runs on every create, so a pending decision is offered as soon as the screen appears.
        showDecideDialogIfNeed();

        if (savedInstanceState != null) {
            long bubbleId = savedInstanceState.getLong(KEY_LAST_SELECTED_BUBBLE, 0);
            // Id 0 is treated as absent, so a bubble is only fetched when a real id was saved.
            if (bubbleId != 0) {
                logger.debug("onCreate: restoring lastSelectedBubble, id {}", bubbleId);
                mLastSelectedBubble = mBubbleManager.getBubble(bubbleId);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is written when no bubble was chosen, and onCreate then falls back to 0.
        if (mLastSelectedBubble != null) {
            logger.debug("onSaveInstanceState,  saving last selected bubble id {}", mLastSelectedBubble.getId());
            outState.putLong(KEY_LAST_SELECTED_BUBBLE, mLastSelectedBubble.getId());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows at most one decision dialog. Both button handlers call this again after acting, so the
     * dialogs follow one another until findFirstBubbleToDecide returns null.
     */
    protected void showDecideDialogIfNeed() {
        Bubble bubbleToDecide = mBubbleManager.findFirstBubbleToDecide();
        if (bubbleToDecide != null) {
            ChatDeleteDialog dialog = ChatDeleteDialog.newInstance(bubbleToDecide, bubbleToDecide
                    .getParent(), REQUEST_CODE_BUBBLE_DELETE_OR_SAVE_DIALOG);
            dialog.show(getSupportFragmentManager(), null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_BUBBLE_SOUND && resultCode == RESULT_OK) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // A null picked URI, which the ringtone picker returns for the silent choice, is
            // stored as a null sound.
            mLastSelectedBubble.setSound(uri == null ? null : uri.toString());
            mBubbleManager.update(mLastSelectedBubble);
        } else if (requestCode == REQUEST_SELECT_IMAGE && resultCode == DeleteSingleImageActivity.RESULT_DELETE) {
            // the user asked to remove the current picture
            mLastSelectedBubble.setAvatarUrl(null);
            // The cleared avatar is persisted first and only then removed from the UI.
            mBubbleManager.update(mLastSelectedBubble);
            mBubbleManager.removeBubbleAvatarFromUI(mLastSelectedBubble);
        } else if (requestCode == REQUEST_SELECT_IMAGE && resultCode == RESULT_OK) {
            Uri imageUri;
            if(data != null && data.getData() != null){
                //из галереи
                imageUri = data.getData();
            } else {
                //камера
                imageUri = FileUtils.getPhotoOutputUri();
            }
            // Decoding and cropping continue on a worker thread in selectImage; the crop result
            // returns under UCrop.REQUEST_CROP.
            selectImage(imageUri);
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            Uri resultUri = UCrop.getOutput(data);
            File file = new File(resultUri.getPath());
            // The cropped file path, not its URI, is passed to the manager together with the
            // stored bubble.
            mBubbleManager.updateBubbleAvatarFromUI(file.getAbsolutePath(), mLastSelectedBubble);
        } else if (requestCode == REQUEST_CODE_BUBBLE_RENAME && resultCode == RESULT_OK) {
            String name = RenameActivity.getNameFrom(data);
            // The new name comes from the rename screen's result intent and applies to the bubble
            // that was stored when RENAME was chosen.
            mBubbleManager.renameBubbleFromUI(mLastSelectedBubble, name);
        } else {
            // Results with codes not handled here go to the base activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public List<ContextMenuItem> getForChatMenuItems(Bubble bubble) {
        // Menu entries for a bubble are decided entirely by ContextMenuManager.
        return mContextMenuManager.getForChatMenuItems(bubble);
    }

    public void onMenuAction(ContextMenuItem item, Bubble bubble, Object obj) {
        // Unwraps the item to its action so both menu entry points share one switch.
        onMenuAction(item.getAction(), bubble, obj);
    }

    public void deleteMultipleBubbles(List<Bubble> bubblesToDelete) {
        // The dialog receives its own ArrayList copy of the caller's list.
        MultipleBubbleDeleteDialog dialog = MultipleBubbleDeleteDialog.newInstance(new ArrayList<>(bubblesToDelete),
                REQUEST_CODE_MULTIPLE_BUBBLE_DELETE_DIALOG);
        dialog.show(getSupportFragmentManager(), null);
    }

    public void onMenuAction(ContextAction action, Bubble bubble, Object obj) {
        // Stored before the switch so that results arriving later in other callbacks act on this
        // bubble.
        mLastSelectedBubble = bubble;

        switch (action) {
            case DELETE:
                BubbleDeleteDialog dialog = BubbleDeleteDialog.newInstance(mLastSelectedBubble,
                        REQUEST_CODE_BUBBLE_DELETE_DIALOG);
                dialog.show(getSupportFragmentManager(), null);
                break;
            case CLEAR:
                mBubbleManager.clearBubble(mLastSelectedBubble);
                break;
            case SHOW_INFO:
                BubbleUtils.showBubbleInfo(mLastSelectedBubble, this);
                break;
            case SEND:
                sendViaEmail(mLastSelectedBubble);
                break;
            case SAVE:
                // Saves, shows a confirmation and logs the action to analytics in one step.
                mBubbleManager.saveBubble(bubble);
                Toast.makeText(this, R.string.chat_save_success, Toast.LENGTH_SHORT).show();
                getAnalyticsManager().sendAction("Save chat");
                break;
            case EDIT:
                // Opens the editor for the parent bubble; for a bubble without a parent nothing
                // happens.
                if (mLastSelectedBubble != null && mLastSelectedBubble.getParent() != null) {
                    startActivity(BubbleEditActivity.prepareFor(this, mLastSelectedBubble.getParent().getId()));
                }
                break;
            case FIX:
                // For FIX the extra object must be a Boolean: true asks to pin, false to unpin.
                boolean isFix = (boolean) obj;
                if(isFix) {
                    long fixedBubblesCount = mBubbleManager.fixedBubbleCount();
                    // Only pinning checks the limit; unpinning below always goes through.
                    if(fixedBubblesCount < MAX_FIXED_BUBBLES_COUNT) {
                        mBubbleManager.fix(mLastSelectedBubble, isFix);
                    } else {
                        // The limit is formatted into the message text, so the toast shows the
                        // value 3.
                        Toast.makeText(this, MessageFormat.format(
                                getString(R.string.max_fixed_bubbles), MAX_FIXED_BUBBLES_COUNT), Toast.LENGTH_SHORT).show();
                    }
                } else{
                    mBubbleManager.fix(mLastSelectedBubble, isFix);
                }
                break;
            case MUTE:
                // Toggles the bubble's own mute flag.
                mBubbleManager.mute(mLastSelectedBubble, !mLastSelectedBubble.getIsMuted());
                break;
            case MUTE_ALL:
                // Reads the combined mute state and writes its opposite to the bubble and its
                // sub-chats via muteAll.
                boolean isMuteAll = BubbleUtils.isMuteAll(mLastSelectedBubble);
                mBubbleManager.muteAll(mLastSelectedBubble, !isMuteAll);
                break;
            case SELECT_NOTIFICATION_SOUND:
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.dialog_select_ringtone_title));
                // The picked sound comes back in onActivityResult under REQUEST_CODE_BUBBLE_SOUND.
                startActivityForResult(intent, REQUEST_CODE_BUBBLE_SOUND);
                break;
            case LEAVE:
                leaveGroup(mLastSelectedBubble);
                break;
            case CREATE_SUB_CHAT:
            case CHANGE_COLOR:
                // Both actions open the editor on the bubble itself, unlike EDIT, which uses the
                // parent.
                startActivity(BubbleEditActivity.prepareFor(this, mLastSelectedBubble.getId()));
                break;
            case RENAME:
                // Passes the current name to the rename screen; the new name is applied in
                // onActivityResult.
                startActivityForResult(RenameActivity.prepareFor(this,
                        mLastSelectedBubble.getName()), REQUEST_CODE_BUBBLE_RENAME);
                break;
            case ADD_CHAT_LINK:
                BubbleUtils.addLink(mLastSelectedBubble);
                break;
            case CHANGE_PICTURE:
                changePicture(mLastSelectedBubble);
                break;
        }
    }

    private void leaveGroup(Bubble bubble) {
        // Precondition: only a GROUP bubble may be left; the check is made before any dialog is
        // shown.
        PredicateUtils.checkPredicate("Bubble should be a group to leave it",
                BubbleType.GROUP.equals(bubble.getType()));
        // Confirmation returns through onButtonTwoClick with REQUEST_CODE_BUBBLE_LEAVE_DIALOG.
        GroupDeleteDialog dialog = GroupDeleteDialog.newInstance(bubble,
                REQUEST_CODE_BUBBLE_LEAVE_DIALOG,
                R.string.group_leave_dialog_title,
                R.string.group_leave_dialog_subtitle);
        dialog.show(getSupportFragmentManager(), null);
    }

    public void openBubbleContextMenu(Bubble bubble, boolean isFlowing) {
        // A vibration marks the long-press before the menu appears.
        mNotificationManager.vibrateMiddle();
        mBubbleMenuDialog = BubbleMenuDialogFragment.newInstance(10000, bubble, isFlowing);
        // Replaces the field each time, so closeBubbleMenu always targets the latest menu.
        mBubbleMenuDialog.show(getSupportFragmentManager(), TAG_BUBBLE_MENU_DIALOG);
    }

    protected boolean isIAdminOf(Bubble bubble) {
        // Permission checks for subclasses delegate to ContextMenuManager.
        return mContextMenuManager.isIAdminOf(bubble);
    }

    protected boolean isMemberAdminOf(Bubble bubble, BubbleMember member) {
        // Checks the member's contact, not the member record.
        return mContextMenuManager.isUserAdminOf(bubble, member.getContact());
    }

    @Override
    public void onButtonOneClick(int caseId, Bundle dialogArgs) {
        // Any first-button press closes the menu; only the keep-or-delete dialog then acts.
        closeBubbleMenu();
        if (caseId == REQUEST_CODE_BUBBLE_DELETE_OR_SAVE_DIALOG) {
            // The key must match the one ChatDeleteDialog uses to store the bubble.
            Bubble bubbleToDelete = (Bubble) dialogArgs.getSerializable("ChatDeleteDialog.ARG_KEY_REMOVED_BUBBLE");
            mBubbleManager.deleteBubble(bubbleToDelete);
            showDecideDialogIfNeed();
        }
    }

    @Override
    public void onButtonTwoClick(int caseId, Bundle dialogArgs) {
        switch (caseId) {
            case REQUEST_CODE_BUBBLE_DELETE_OR_SAVE_DIALOG:
                Bubble bubbleToSave = (Bubble) dialogArgs.getSerializable("ChatDeleteDialog.ARG_KEY_REMOVED_BUBBLE");
                // Keeps a saved copy and then removes the bubble from the decision queue, before
                // the next pending decision is offered.
                mBubbleManager.saveBubble(bubbleToSave);
                mBubbleManager.deleteBubble(bubbleToSave);
                showDecideDialogIfNeed();
                Toast.makeText(this, R.string.chat_save_success, Toast.LENGTH_SHORT).show();
                break;
            case REQUEST_CODE_BUBBLE_DELETE_DIALOG:
                // Delete and leave dialogs both carry the bubble under this key.
                Bubble bubble = (Bubble) dialogArgs.getSerializable("arg_key_bubble");
                // For a group, its link is removed before deletion starts.
                if (BubbleUtils.isGroupBubble(bubble)) {
                    BubbleUtils.deleteLink(bubble);
                }
                // The progress dialog is closed on both success and failure; failure also prompts
                // the user to connect to the internet.
                final ProgressDialog progressDialog = getProgressDialog();
                progressDialog.show();
                mBubbleManager.deleteBubbleAsync(bubble, new ResultListener() {
                    @Override
                    public void onEnd() {
                        progressDialog.cancel();
                    }

                    @Override
                    public void onFailed() {
                        progressDialog.cancel();
                        CommonUtil.showNeedInternet(BubbleContextActivity.this);
                    }
                });
                break;
            case REQUEST_CODE_BUBBLE_LEAVE_DIALOG:
                Bubble bubbleForLeave = (Bubble) dialogArgs.getSerializable("arg_key_bubble");
                mBubbleManager.leaveGroupFromUI(bubbleForLeave);
                break;
            case REQUEST_CODE_MULTIPLE_BUBBLE_DELETE_DIALOG:
                List<Bubble> bubblesToDelete = MultipleBubbleDeleteDialog.extractData(dialogArgs);
                // Group links are removed for every selected group before the whole batch is
                // deleted in one async call.
                for (Bubble bubbleToDelete : bubblesToDelete) {
                    if (BubbleUtils.isGroupBubble(bubbleToDelete)) {
                        BubbleUtils.deleteLink(bubbleToDelete);
                    }
                }
                final ProgressDialog deleteMultipleBubblePD = getProgressDialog();
                deleteMultipleBubblePD.show();
                mBubbleManager.deleteBubblesAsync(bubblesToDelete, new ResultListener() {
                    @Override
                    public void onEnd() {
                        deleteMultipleBubblePD.cancel();
                    }

                    @Override
                    public void onFailed() {
                        deleteMultipleBubblePD.cancel();
                        CommonUtil.showNeedInternet(BubbleContextActivity.this);
                    }
                });
                break;
        }
        // The menu is dismissed after every second-button case, including codes not listed above.
        closeBubbleMenu();
    }

    private void closeBubbleMenu() {
        if (mBubbleMenuDialog != null) {
            mBubbleMenuDialog.dismiss();
        }
    }

    /**
     * Extra-view clicks are not used by these dialogs.
     */
    @Override
    public void onExtraViewClick(int caseId, Bundle dialogArgs) {

    }

    private void sendViaEmail(Bubble bubble) {
        try {
            String fileName;
            // With a parent the file name joins both names, so parent "Work" and sub-chat "Tasks"
            // give "Work-Tasks.txt"; without a parent it is "Tasks.txt".
            if (bubble.getParentId() != null) {
                fileName = bubble.getParent().getName() + "-" + bubble.getName() + ".txt";
            } else {
                fileName = bubble.getName() + ".txt";
            }
            File file = new File(Environment.getExternalStorageDirectory(), "BriviRio");
            if (!file.exists()) {
                // The export folder under external storage is created when it does not exist yet.
                file.mkdirs();
            }
            final String newLine = System.getProperty("line.separator");
            StringBuilder textBuilder = new StringBuilder();
            textBuilder.append(bubble.getName()).append(newLine);
            DateFormat formatter = SimpleDateFormat.getDateTimeInstance();
            // One line per message, such as "Name [date time]: text". Messages without a contact
            // are shown as sent by the current user.
            String template = "{0} [{1}]: {2}" + newLine;
            for (Message message : bubble.getMessageList()) {
                Contact contact = message.getContact();
                textBuilder.append(MessageFormat.format(template,
                        contact != null ? contact.getName() : getString(R.string.message_author_me),
                        formatter.format(message.getTime()),
                        message.getText()));
            }
            File emailFile = new File(file, fileName);
            File emailDir = emailFile.getCanonicalFile().getParentFile();
            // The canonical parent of the target must be the export folder itself; a name
            // containing a path separator or ".." resolves elsewhere and raises IOException before
            // anything is written.
            if (emailDir == null || !emailDir.equals(file.getCanonicalFile())) {
                throw new IOException("Chat file name resolves outside of the export folder: " + fileName);
            }
            FileWriter writer = new FileWriter(emailFile);
            writer.append(textBuilder.toString());
            writer.flush();
            writer.close();

            // The recipient list holds one empty address, so the user fills it in the mail app.
            String[] to = {""};
            String subject = MessageFormat.format(getString(R.string.send_via_email_subject),
                    bubble.getName());
            Uri attacheUri;
            // On Android N and later the file is shared through a FileProvider whose authority is
            // the package name plus ".provider"; older versions use a plain file URI.
            if (AndroidUtil.isGreaterOrN()) {
                attacheUri = FileProvider.getUriForFile(this,
                        getApplicationContext().getPackageName() + ".provider", emailFile);
            } else {
                attacheUri = Uri.fromFile(emailFile);
            }
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("vnd.android.cursor.dir/email");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_STREAM, attacheUri);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    MessageFormat.format(getString(R.string.send_via_email_text), fileName));
            // The chooser lets the user pick which app sends the mail.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
        } catch (Exception e) {
            // Any failure, including the path check above, is only logged and the user sees no
            // message.
            logger.error("Error while sending chat via email", e);
        }
    }

    protected void changePicture(Bubble bubble) {
        mLastSelectedBubble = bubble;
        // Only SINGLE and GROUP bubbles can change picture; other types do nothing.
        switch (bubble.getType()) {
            case SINGLE:
            case GROUP:
                selectImageIfHasPermission();
                break;
        }
    }

    private void selectImageIfHasPermission() {
        // Needs both storage and camera access. Without them it asks for permission, and
        // onRequestPermissionsResult calls this method again once granted.
        if (PermissionUtil.isCanReadStorage(this) &&
                PermissionUtil.isCanMakePhotoStorage(this)) {
            // When an avatar already exists, the picker also offers the delete screen, which
            // answers with RESULT_DELETE.
            if(StringUtils.isNotBlank(mLastSelectedBubble.getAvatarUrl())){
                Intent showImageIntent = new Intent(this, DeleteSingleImageActivity.class);
                ImageUtil.selectImage(this, REQUEST_SELECT_IMAGE, showImageIntent);
            } else {
                ImageUtil.selectImage(this, REQUEST_SELECT_IMAGE);
            }
        } else {
            PermissionUtil.requestPermissionForMakePhotoStorage(this, REQUEST_PERMISSION_SELECT_GROUP_IMAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A grant for the picture request resumes the picker; a grant for a call resumes the call
        // on the stored bubble.
        if (requestCode == REQUEST_PERMISSION_SELECT_GROUP_IMAGE &&
                PermissionUtil.isPermissionGranted(grantResults)) {
            selectImageIfHasPermission();
        } else if (requestCode == REQUEST_PERMISSION_FOR_CALL &&
                PermissionUtil.isPermissionGranted(grantResults)) {
            chatCall(mLastSelectedBubble);
        } else {
            // Other codes and refused permissions are passed to the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void chatCall(Bubble bubble) {
        // Stored so the call can be retried with the same bubble after REQUEST_PERMISSION_FOR_CALL
        // is granted.
        mLastSelectedBubble = bubble;
        // The call goes to the bubble's single contact as extracted by BubbleUtils.
        Contact chatAgent = BubbleUtils.extractSingleContact(bubble);
        getCoreService().getCallManager().startCallActivityFor(this, chatAgent);
    }

    private void selectImage(final Uri imageUri) {
        // The cache folder is read on the calling thread before the worker starts.
        final File cacheDir = getCacheDir();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The crop always writes to the same "cropped" file in the cache, replacing any
                // earlier result.
                Uri destinationUri = Uri.fromFile(new File(cacheDir, "cropped"));
                String realPathFromURI = FileUtils.getOrCreateRealPathFromURI(BubbleContextActivity.this, imageUri);
                File sourceFile = new File(realPathFromURI);
                // A null path means decoding failed, which leads to the error toast rather than a
                // crop.
                String filePath = ImageUtil.decodeFile(sourceFile, 640, 640, 1000, 100, cacheDir);
                if (filePath != null) {
                    File decodedFile = new File(filePath);
                    UCrop.Options options = new UCrop.Options();
                    // Crops to a 1:1 square; the result returns to onActivityResult under
                    // UCrop.REQUEST_CROP.
                    UCrop.of(Uri.fromFile(decodedFile) , destinationUri)
                            .withAspectRatio(1,1)
                            .withOptions(options)
                            .start(BubbleContextActivity.this);
                } else {
                    // Called on the worker thread, so the toast is posted instead of shown
                    // directly.
                    showImageProcessingError();
                 }
            }
        }).start();
    }

    private void showImageProcessingError() {
        // A handler on the main looper runs the toast on the UI thread, since the caller is the
        // worker thread from selectImage.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BubbleContextActivity.this, R.string.error_when_processing_image, Toast.LENGTH_SHORT).show();
            }
        };
        mainHandler.post(runnable);
    }
}
