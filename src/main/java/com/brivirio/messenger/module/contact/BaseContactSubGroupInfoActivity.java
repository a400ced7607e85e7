package com.brivirio.messenger.module.contact;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ResultListener;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.local.Settings;
import com.brivirio.messenger.core.event.bubble.BubbleAvatarUploadedEvent;
import com.brivirio.messenger.core.event.bubble.BubbleUpdatedEvent;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.module.bubbble.BubbleContextActivity;
import com.brivirio.messenger.module.bubbble.GroupDeleteDialog;
import com.brivirio.messenger.utils.CommonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the info screens of a sub-chat of a 1:1 chat. It loads mBubble from the intent,
 * redraws on bubble changes, and deletes the sub-chat on request; after a delete the caller gets
 * RESULT_OK with {@link #ARG_KEY_RESULT_DELETED_BUBBLE_ID}.
 */
public abstract class BaseContactSubGroupInfoActivity extends BubbleContextActivity {

    public static final String ARG_KEY_RESULT_DELETED_BUBBLE_ID = "ContactSubGroupInfoActivity.ARG_KEY_RESULT_DELETED_BUBBLE_ID";
    private static final String ARG_KEY_BUBBLE_ID = "ContactSubGroupInfoActivity.ARG_KEY_BUBBLE_ID";
    private static final int REQUEST_CODE_SUB_GROUP_DELETE_DIALOG = 271;
    private static final Map<DesignType, Class> DESIGN_SUB_GROUP_INFO_MAP = new HashMap<>();

    static {
        DESIGN_SUB_GROUP_INFO_MAP.put(DesignType.BUBBLE, ContactSubGroupInfoActivity.class);
        DESIGN_SUB_GROUP_INFO_MAP.put(DesignType.BUSINESS, ContactSubGroupInfoActivity.class);
        DESIGN_SUB_GROUP_INFO_MAP.put(DesignType.BUSINESSV2, BusinessContactSubGroupInfoActivity.class);
    }

    protected Bubble mBubble;
    protected ImageLoader mImageLoader;
    protected BubbleManager mBubbleManager;

    /**
     * Opens the screen of the current design for the sub-chat, for a result.
     */
    public static void start(long bubbleId, Activity activity, int requestCode) {
        DesignType type = BriviRioApplication.getInstance().getCoreService().getSettingsHelperPref().getSetting(
                "design_type", Settings.DEFAULT_DESIGN_TYPE);
        Class aClass = DESIGN_SUB_GROUP_INFO_MAP.get(type);
        Intent intent = new Intent(activity, aClass != null ? aClass : ContactSubGroupInfoActivity.class);
        intent.putExtra(ARG_KEY_BUBBLE_ID, bubbleId);
        activity.startActivityForResult(intent, requestCode);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BubbleUpdatedEvent event) {
        if (event.isOk() && event.getData() != null && mBubble.getId().equals(event.getData().getId())) {
            mBubble = mBubbleManager.getBubble(mBubble.getId());
            displayGroupInfo();
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BubbleAvatarUploadedEvent event) {
        if (event.isOk()) {
            mBubble = mBubbleManager.getBubble(mBubble.getId());
            displayGroupInfo();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLoader = BriviRioApplication.getImageLoader();
        mBubbleManager = getCoreService().getBubbleManager();
        long bubbleId = getIntent().getLongExtra(ARG_KEY_BUBBLE_ID, -1);
        mBubble = mBubbleManager.getBubble(bubbleId);
        if (mBubble == null) {
            finish();
            return;
        }
        mBubble.refresh();
        // Registered after mBubble is loaded, as the handlers read it.
        getCoreService().getEventBus().register(this);
    }

    @Override
    protected void onDestroy() {
        getCoreService().getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Fills the screen from mBubble.
     */
    protected abstract void displayGroupInfo();

    /**
     * Asks to confirm, then deletes the sub-chat and closes the screen.
     */
    public void deleteGroup() {
        GroupDeleteDialog.newInstance(mBubble, REQUEST_CODE_SUB_GROUP_DELETE_DIALOG,
                R.string.subgroup_delete_text, R.string.subgroup_delete_text)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Changes the sub-chat's picture.
     */
    protected void onImageClick() {
        changePicture(mBubble);
    }

    @Override
    public void onButtonTwoClick(int caseId, Bundle dialogArgs) {
        if (caseId != REQUEST_CODE_SUB_GROUP_DELETE_DIALOG) {
            super.onButtonTwoClick(caseId, dialogArgs);
            return;
        }
        final Bubble bubble = (Bubble) dialogArgs.getSerializable(GroupDeleteDialog.ARG_KEY_BUBBLE);
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();
        mBubbleManager.deleteBubbleAsync(bubble, new ResultListener() {
            @Override
            public void onEnd() {
                progressDialog.cancel();
                Intent result = new Intent();
                result.putExtra(ARG_KEY_RESULT_DELETED_BUBBLE_ID, bubble.getId());
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onFailed() {
                progressDialog.cancel();
                CommonUtil.showNeedInternet(BaseContactSubGroupInfoActivity.this);
            }
        });
    }
}
