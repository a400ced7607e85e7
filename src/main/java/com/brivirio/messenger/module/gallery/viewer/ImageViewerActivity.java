/*
 * Shows a bubble's or a contact's image attachments as a swipeable, zoomable full-screen gallery,
 * opened through startForBubble or startForContact. onCreate loads the attachment list once from
 * MessageManager. That list feeds PhotoAdapter, the title and each menu action through the pager's
 * current index, and MessageRemovedEvent shrinks it in place. On API 21 and up, the entry page's
 * image is the target of a shared-element transition that onCreate postpones and the adapter
 * resumes, and finishAfterTransition hands the shown message id back to the caller. Crop actions
 * launch UCrop, onActivityResult stores the output path, and onResume applies it to the target
 * remembered in mSelectionTarget.
 */
package com.brivirio.messenger.module.gallery.viewer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.SharedElementCallback;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.AttachmentType;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.SettingsHelperPref;
import com.brivirio.messenger.common.ui.BriviRioEmojTextView;
import com.brivirio.messenger.common.ui.DismissFrameLayout;
import com.brivirio.messenger.common.ui.OnSharedViewListener;
import com.brivirio.messenger.common.ui.TransitionListenerAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.zoom.DefaultZoomableController;
import com.brivirio.messenger.common.ui.zoom.ZoomDoubleTabListener;
import com.brivirio.messenger.common.ui.zoom.ZoomableController;
import com.brivirio.messenger.common.ui.zoom.ZoomableDraweeView;
import com.brivirio.messenger.core.event.bubble.MessageAttachmentDownloaded;
import com.brivirio.messenger.core.event.bubble.MessageRemovedEvent;
import com.brivirio.messenger.core.event.profile.MyProfileUploadedEvent;
import com.brivirio.messenger.core.extension.attachment.AttachmentImage;
import com.brivirio.messenger.core.extension.attachment.AttachmentMessageWrapper;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.ClipboardManager;
import com.brivirio.messenger.core.manager.ContactsManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.chat.mention.MentionHelper;
import com.brivirio.messenger.module.group.GroupsActivity;
import com.brivirio.messenger.module.main.MainActivity;
import com.brivirio.messenger.utils.AndroidUtil;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.brivirio.messenger.utils.MessageUtils;
import com.brivirio.messenger.utils.StringUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeTransition;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageViewerActivity extends BaseActivity {

    /**
     * Extra holding the serialized Message whose image is shown first.
     */
    public static final String ARG_KEY_MESSAGE = "ARG_KEY_MESSAGE";

    public static final String ARG_IMAGE_BUBBLE_ID = "com.brivirio.messenger.module.gallery.viewer.ImageViewerActivity.ARG_IMAGE_BUBBLE_ID";

    /**
     * Extra holding the id of the message the viewer was opened from; onCreate stores it in
     * current, and the adapter compares it with each page's message id to pick the shared-element
     * page.
     */
    public static final String ARG_KEY_CURRENT_TAG = "ARG_KEY_CURRENT_TAG";

    /**
     * Only the presence of this extra picks the contact-wide branch in onCreate; otherwise the
     * bubble id extra is used.
     */
    public static final String ARG_IMAGE_CONTACT_ID = "com.brivirio.messenger.module.gallery.viewer.ImageViewerActivity.ARG_IMAGE_CONTACT_ID";

    public static final String ARG_IMAGE_SAVED_CURRENT_INDEX = "com.brivirio.messenger.module.gallery.viewer.ImageViewerActivity.ARG_IMAGE_SAVED_CURRENT_INDEX";

    /**
     * Extra holding a Uri from the caller; it is kept in adapterPosition and only turned into a
     * string for the transition name looked up on exit.
     */
    public static final String ARG_KEY_ADAPTER_POSITION = "ARG_KEY_ADAPTER_POSITION";

    /**
     * Result extra carrying the id of the message on screen when the viewer closes through
     * finishAfterTransition.
     */
    public static final String ARG_KEY_EXIT_POSITION = "ARG_KEY_EXIT_POSITION";

    /**
     * Saved-state key for mSelectionTarget, so a pending crop target survives recreation.
     */
    private static final String KEY_SELECT_TARGET = "key_target_for_selection";
    /**
     * Which crop action is pending; onResume switches on these values and resets to NO_TARGET
     * after handling a result.
     */
    private final int NO_TARGET = -1;
    private final int TARGET_FOR_AVATAR = 1;
    private final int TARGET_FOR_GROUP = 2;
    private final int TARGET_FOR_WALLPAPER = 3;

    private MessageManager mMessageManager;

    private ClipboardManager mClipboardManager;

    /**
     * Images in pager order; the adapter, the title and every action index into this same list,
     * and MessageRemovedEvent removes from it.
     */
    private List<AttachmentMessageWrapper<AttachmentImage>> mAllImageAttachments;

    private PhotoAdapter mPagerAdapter;

    @Bind(R.id.viewPager) ViewPager mViewPager;

    private Bubble mBubble;

    private ContactsManager mContactManager;

    private BubbleManager mBubbleManager;

    /**
     * Set by the three crop actions before UCrop starts, and read in onResume together with mPath.
     */
    private int mSelectionTarget;
    /**
     * Output path of a successful crop, set in onActivityResult; onResume consumes it and sets it
     * back to null, so each crop is applied once.
     */
    private String mPath;

    private Uri adapterPosition;

    /**
     * Id of the message the viewer was opened from; it is 0 when the extra is missing.
     */
    private long current;

    /**
     * Black container background; its alpha follows the drag-to-dismiss gesture in
     * onDismissListener.
     */
    private ColorDrawable colorDrawable;

    /**
     * Full opacity for colorDrawable, whose alpha runs from 0 to 255.
     */
    private int ALPHA_MAX = 255;

    private SettingsHelperPref mSettingsHelperPref;

    /**
     * Opens the viewer on one bubble's images. On API 21 and up, each shared view is paired with
     * its own transition name, and ctx must be an AppCompatActivity that implements
     * OnSharedViewListener, since it is cast to both. The activity is then started for a result
     * with request code 0, so the caller later receives ARG_KEY_EXIT_POSITION. Below API 21 it
     * starts plainly, with no result and no animation.
     */
    public static void startForBubble(Message message, long idBubble, Context ctx, Uri adapterPosition, long current, List<View> sharedViews) {

        Intent intent = new Intent(ctx, ImageViewerActivity.class);
        intent.putExtra(ARG_KEY_MESSAGE, message);
        intent.putExtra(ARG_IMAGE_BUBBLE_ID, idBubble);
        fillForTransition(intent, adapterPosition, current);
        if (Build.VERSION.SDK_INT >= 21) {
            List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();
            for (View sharedView : sharedViews) {
                pairs.add(Pair.create(sharedView, sharedView.getTransitionName()));
            }

            ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation((AppCompatActivity) ctx, pairs.toArray(new Pair[pairs.size()]));

            ((AppCompatActivity) ctx).startActivityForResult(intent, 0, activityOptions.toBundle());
            ((OnSharedViewListener) ctx).onSharedViewListener(current);

        } else {
            ctx.startActivity(intent);
        }
    }

    /**
     * Same flow as startForBubble, but it stores a contact id, which makes onCreate load every
     * image for that contact.
     */
    public static void startForContact(Message message, long idContact, Context ctx, Uri adapterPosition, long current, List<View> sharedViews) {
        Intent intent = new Intent(ctx, ImageViewerActivity.class);
        intent.putExtra(ARG_KEY_MESSAGE, message);
        intent.putExtra(ARG_IMAGE_CONTACT_ID, idContact);
        fillForTransition(intent, adapterPosition, current);
        if (Build.VERSION.SDK_INT >= 21) {
            List<Pair<View, String>> pairs = new ArrayList<Pair<View, String>>();
            for (View sharedView : sharedViews) {
                pairs.add(Pair.create(sharedView, sharedView.getTransitionName()));
            }

            ActivityOptions activityOptions = ActivityOptions.makeSceneTransitionAnimation((AppCompatActivity) ctx, pairs.toArray(new Pair[pairs.size()]));

            ((AppCompatActivity) ctx).startActivityForResult(intent, 0, activityOptions.toBundle());
            ((OnSharedViewListener) ctx).onSharedViewListener(current);

        } else {
            ctx.startActivity(intent);
        }
    }

    /**
     * Stores the entry Uri and the entry message id, which onCreate reads back for the
     * shared-element transition.
     */
    private static void fillForTransition(Intent intent, Uri adapterPosition, long current) {
        intent.putExtra(ARG_KEY_ADAPTER_POSITION, adapterPosition);
        intent.putExtra(ARG_KEY_CURRENT_TAG, current);
    }

    /**
     * Event bus callback, delivered only between onStart and onStop; it swaps in the downloaded
     * image for that message's page when the page is currently instantiated.
     */
    public void onEventMainThread(MessageAttachmentDownloaded event) {
        if (event.isOk()) {
            Message message = event.getData();
            mPagerAdapter.updateView(message);
        }
    }

    public void onEventMainThread(MyProfileUploadedEvent event) {
        if (event.isOk()) {
            Toast.makeText(ImageViewerActivity.this, R.string.profile_updated, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the deleted message's image from the shared list; notifyDataSetChanged then lets
     * getItemPosition report POSITION_NONE for its page, so the pager drops it. A message not in
     * the list changes nothing.
     */
    public void onEventMainThread(MessageRemovedEvent event) {
        logger.debug("MessageRemovedEvent");
        if (event.isOk()) {
            Message message = event.getData();
            AttachmentMessageWrapper<AttachmentImage> aim = null;
            for (AttachmentMessageWrapper<AttachmentImage> img : mAllImageAttachments) {
                if (img.getMessage().equals(message)) {
                    aim = img;
                    break;
                }
            }
            if (aim != null) {
                mAllImageAttachments.remove(aim);
                mPagerAdapter.notifyDataSetChanged();
                // Retitles from the pager's current item after the removal and from the new list
                // size.
                setTitle(mViewPager.getCurrentItem(), mAllImageAttachments.size());

            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 21) {
            // Holds the shared-element enter animation until the entry page is about to draw;
            // setStartPostTransition resumes it.
            postponeEnterTransition();
        }
        setContentView(R.layout.activity_image_viewer);
        ButterKnife.bind(this);

        initActionBar(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // The action bar stays hidden during the enter animation and is shown when it ends,
            // through the adapter's transition listener.
            getSupportActionBar().hide();
        }

        // The background drawable is kept in a field so the dismiss gesture can change its alpha.
        colorDrawable = new ColorDrawable(getResources().getColor(android.R.color.black));
        findViewById(R.id.container).setBackgroundDrawable(colorDrawable);

        mSettingsHelperPref = BriviRioApplication.getInstance().getSettingsHelperPref();

        mMessageManager = getCoreService().getMessageManager();
        mClipboardManager = getCoreService().getClipboardManager();
        mBubbleManager = getCoreService().getBubbleManager();
        mContactManager = getCoreService().getContactsManager();

        Message message = (Message) getIntent().getSerializableExtra(ARG_KEY_MESSAGE);
        // The Message arrives serialized, so it is given the DAO session from the core service
        // before use.
        message.__setDaoSession(getCoreService().getDaoSession());

        adapterPosition = getIntent().getParcelableExtra(ARG_KEY_ADAPTER_POSITION);
        current = getIntent().getLongExtra(ARG_KEY_CURRENT_TAG, 0);

        // A contact id extra selects every image for that contact, with mBubble set to the
        // contact's main single bubble; otherwise the bubble id extra selects one bubble's images
        // and that bubble. mBubble is later the wallpaper target.
        if (getIntent().getExtras().containsKey(ARG_IMAGE_CONTACT_ID)) {
            long contactId = getIntent().getLongExtra(ARG_IMAGE_CONTACT_ID, -1);
            mAllImageAttachments = mMessageManager.findAllAttachmentsForContact(contactId, AttachmentType.IMAGE, false);
            mBubble = mBubbleManager.getOrCreateMainSingle(mContactManager.find(contactId));
        } else {
            long messageId = getIntent().getLongExtra(ARG_IMAGE_BUBBLE_ID, -1);
            mAllImageAttachments = mMessageManager.findAllAttachments(messageId, Collections.singletonList(AttachmentType.IMAGE), false);
            mBubble = mBubbleManager.getBubble(messageId);

        }

        int currentAttachmentIndex;

        // After recreation the saved pager index is used directly; on a first start the entry
        // message is searched for in the list, with 0 as the fallback.
        if (savedInstanceState != null) {
            currentAttachmentIndex = savedInstanceState.getInt(ARG_IMAGE_SAVED_CURRENT_INDEX);
        } else {
            currentAttachmentIndex = getCurrentAttachmentIndex(message, mAllImageAttachments);
        }

        setTitle(currentAttachmentIndex, mAllImageAttachments.size());

        mPagerAdapter = new PhotoAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        // Must follow setAdapter, because the pager ignores setCurrentItem while it has no
        // adapter.
        mViewPager.setCurrentItem(currentAttachmentIndex);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override public void onPageSelected(int position) {

                // Keeps the title in step with swipes; for example, selecting position 0 of 7
                // passes 1 and 7 to the template.
                setTitle(position, mPagerAdapter.getCount());
            }

            @Override public void onPageScrollStateChanged(int state) {

            }
        });

        // Restores which crop action was pending before recreation.
        if (savedInstanceState != null) {
            mSelectionTarget = savedInstanceState.getInt(KEY_SELECT_TARGET);
        }
    }

    @Override
    public void onBackPressed() {
        // The guard is needed because get would throw once every image has been removed; the
        // current page's zoom is reset before the activity leaves.
        if (!mAllImageAttachments.isEmpty()) {
            Message message = mAllImageAttachments.get(mViewPager.getCurrentItem()).getMessage();
            mPagerAdapter.resetZoom(message);
        }
        super.onBackPressed();
    }

    /**
     * Returns the id of the message shown at exit as an OK result. If the user swiped away from
     * the entry message, the shared element is remapped to the view whose tag equals the
     * transition-name string, when such a view exists; otherwise the default mapping stays. An
     * emptied list finishes without a result.
     */
    @Override public void finishAfterTransition() {

        if (mAllImageAttachments.isEmpty()) {
            super.finishAfterTransition();
            return;
        }
        long currentMessageId = mAllImageAttachments.get(mViewPager.getCurrentItem()).getMessage().getId();
        Intent resultIntent = new Intent();
        resultIntent.putExtra(ARG_KEY_EXIT_POSITION, currentMessageId);
        setResult(Activity.RESULT_OK, resultIntent);
        if (current != currentMessageId) {
            String name = getString(R.string.transition_name, adapterPosition.toString());
            final View sharedView = mViewPager.findViewWithTag(name);

            if (sharedView != null) {
                setSharedElementCallback(sharedView);
            }
        }
        super.finishAfterTransition();
    }

    /**
     * Replaces the framework's name-to-view mapping with the single given view, keyed by its
     * transition name; this activity's enter callback is also consulted on the return transition.
     */
    @TargetApi(21)
    private void setSharedElementCallback(final View sharedView) {
        setEnterSharedElementCallback(new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                names.clear();
                sharedElements.clear();
                names.add(sharedView.getTransitionName());
                sharedElements.put(sharedView.getTransitionName(), sharedView);
            }
        });
    }

    /**
     * One-shot pre-draw hook. It removes itself so it runs only once, resumes the transition
     * postponed in onCreate, and returns false to skip that frame, so the animation starts from
     * the laid-out image.
     */
    @TargetApi(21)
    private void setStartPostTransition(final View sharedView) {
        sharedView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        sharedView.getViewTreeObserver().removeOnPreDrawListener(this);
                        startPostponedEnterTransition();
                        return false;
                    }
                });

    }

    /**
     * Registering here and unregistering in onStop limits the onEventMainThread callbacks to the
     * period when the activity is visible.
     */
    @Override public void onStart() {
        super.onStart();
        getCoreService().getEventBus().register(this);
    }

    @Override public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // apply the image cropped in onActivityResult to the selected target
        if (mPath != null) {
            // onActivityResult runs before onResume, so a crop finished in UCrop is applied here
            // the first time the viewer resumes.
            switch (mSelectionTarget) {
                case TARGET_FOR_AVATAR:
                    File file = new File(mPath);
                    // upload as my profile avatar
                    getCoreService().getProfileManager().uploadMyAvatar(Uri.fromFile(file), false);
                    mSelectionTarget = NO_TARGET;
                    break;
                // Group picture: the cropped path is parked in the clipboard manager's temporary
                // data, the group picker opens with CLEAR_TOP, and this viewer finishes.
                case TARGET_FOR_GROUP:
                    getCoreService().getClipboardManager().setTmpData(mPath);
                    Intent intent = GroupsActivity.prepareFor(this, getString(R.string.hint_select_group_for_avatar));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
                // Wallpaper: the crop is copied into the wallpaper directory as WALLPAPER_ plus
                // the current milliseconds plus .jpg, and it is set on mBubble only when onCreate
                // resolved one.
                case TARGET_FOR_WALLPAPER:
                    file = new File(mPath);
                    String toPath = FileUtils.getDirectoryFor(FileUtils.DirectoryType.WALLPAPER, true, FileUtils.IO.WRITE)
                            + File.separator + "WALLPAPER_" + System.currentTimeMillis() + ".jpg";

                    final File copy = FileUtils.copy(this, Uri.fromFile(file), toPath);
                    if (mBubble != null) {
                        mBubbleManager.setWallPaper(mBubble, copy.getAbsolutePath());
                    }
                    break;
            }
            // Reset after any target, including an unmatched one, so the same path is never
            // applied twice.
            mPath = null;
            mSelectionTarget = NO_TARGET;
        }

    }

    /**
     * Formats the template with a 1-based position and the total; for example, index 0 of 3 passes
     * 1 and 3.
     */
    private void setTitle(int currentItem, int size) {
        setTitle(MessageFormat.format(getString(R.string.image_viewer_activity_template), currentItem + 1, size));
    }

    /**
     * Saves the pager index and the pending crop target for onCreate to restore.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_IMAGE_SAVED_CURRENT_INDEX, mViewPager.getCurrentItem());
        outState.putInt(KEY_SELECT_TARGET, mSelectionTarget);
        super.onSaveInstanceState(outState);
    }

    /**
     * Linear search matching by message id with Long equals, not identity. It returns the first
     * match's index, or 0 when the entry message is absent or the list is empty; for example, ids
     * 7, 9 and 12 with entry 9 give 1.
     */
    private int getCurrentAttachmentIndex(Message message, List<AttachmentMessageWrapper<AttachmentImage>> mAllImageAttachments) {
        int i = 0;
        for (AttachmentMessageWrapper<AttachmentImage> item : mAllImageAttachments) {

            if (item.getMessage().getId().equals(message.getId())) {
                return i;
            }
            i++;
        }
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_image_viever, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home resets the zoom and finishes with the transition, returning true; the other actions
     * break out and return whatever the superclass returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!mAllImageAttachments.isEmpty()) {
                    Message message = mAllImageAttachments.get(mViewPager.getCurrentItem()).getMessage();
                    mPagerAdapter.resetZoom(message);
                }
                supportFinishAfterTransition();
                return true;
            case R.id.action_image_set_as_profile_avatar:
                setAsProfileAvatar();
                break;
            case R.id.action_image_set_as_group_picture:
                saveAsGroupPicture();
                break;
            case R.id.action_image_set_as_wallpaper:
                saveAsWallpaper();
                break;
            case R.id.action_image_resend:
                resendImage();
                break;
            case R.id.action_image_share:
                shareImage();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a successful UCrop result is kept, and its output path is stored for onResume; after a
     * cancelled crop mPath stays null, so onResume applies nothing.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            final Uri resultUri = UCrop.getOutput(data);
            mPath = resultUri.getPath();
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the group target and crops the current image's local file to a square, written to a
     * timestamped temporary file; if the original is not downloaded, no crop starts.
     */
    private void saveAsGroupPicture() {
        mSelectionTarget = TARGET_FOR_GROUP;
        int currentItem = mViewPager.getCurrentItem();
        AttachmentMessageWrapper<AttachmentImage> wrapper = mAllImageAttachments.get(currentItem);
        String path = FileUtils.createLocalFileNameFor(wrapper.getMessage(), FileUtils.IO.READ);

        if (FileUtils.isFileExists(path)) {
            UCrop.Options options = new UCrop.Options();
            Uri destinationUri = Uri.fromFile(new File(FileUtils.getTmpFolder(), "croppedGroup" + System.currentTimeMillis()));
            UCrop.of(Uri.fromFile(new File(path)), destinationUri)
                    .withAspectRatio(1, 1)
                    .withOptions(options)
                    .start(ImageViewerActivity.this);
        }
    }

    /**
     * Same flow as saveAsGroupPicture, but with a 6:8 aspect ratio and the wallpaper target.
     */
    private void saveAsWallpaper() {
        mSelectionTarget = TARGET_FOR_WALLPAPER;
        int currentItem = mViewPager.getCurrentItem();
        AttachmentMessageWrapper<AttachmentImage> wrapper = mAllImageAttachments.get(currentItem);
        String path = FileUtils.createLocalFileNameFor(wrapper.getMessage(), FileUtils.IO.READ);

        if (FileUtils.isFileExists(path)) {
            UCrop.Options options = new UCrop.Options();
            Uri destinationUri = Uri.fromFile(new File(FileUtils.getTmpFolder(), "croppedWallpaper" + System.currentTimeMillis()));
            UCrop.of(Uri.fromFile(new File(path)), destinationUri)
                    .withAspectRatio(6, 8)
                    .withOptions(options)
                    .start(ImageViewerActivity.this);
        }
    }

    /**
     * Same square crop as saveAsGroupPicture, but onResume uploads the result as the user's own
     * avatar.
     */
    private void setAsProfileAvatar() {
        mSelectionTarget = TARGET_FOR_AVATAR;
        int currentItem = mViewPager.getCurrentItem();
        AttachmentMessageWrapper<AttachmentImage> wrapper = mAllImageAttachments.get(currentItem);
        String path = FileUtils.createLocalFileNameFor(wrapper.getMessage(), FileUtils.IO.READ);

        if (FileUtils.isFileExists(path)) {
            UCrop.Options options = new UCrop.Options();
            Uri destinationUri = Uri.fromFile(new File(FileUtils.getTmpFolder(), "croppedAvatar" + System.currentTimeMillis()));
            UCrop.of(Uri.fromFile(new File(path)), destinationUri)
                    .withAspectRatio(1, 1)
                    .withOptions(options)
                    .start(ImageViewerActivity.this);
        }
    }

    /**
     * Shares the current image's local file as image/jpeg through a chooser; nothing happens when
     * the original is not downloaded.
     */
    private void shareImage() {
        int currentItem = mViewPager.getCurrentItem();
        AttachmentMessageWrapper<AttachmentImage> wrapper = mAllImageAttachments.get(currentItem);
        String path = FileUtils.createLocalFileNameFor(wrapper.getMessage(), FileUtils.IO.READ);
        Uri uri;
        if (FileUtils.isFileExists(path)) {

            uri = Uri.fromFile(new File(path));

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, getString(R.string.share_image)));

        }
    }

    /**
     * Puts the current image's message into the clipboard manager's copied list and brings
     * MainActivity to the front with CLEAR_TOP; this viewer is not finished here.
     */
    private void resendImage() {
        int currentItem = mViewPager.getCurrentItem();
        AttachmentMessageWrapper<AttachmentImage> wrapper = mAllImageAttachments.get(currentItem);
        List<Message> messages2forward = new ArrayList<Message>();
        messages2forward.add(wrapper.getMessage());
        mClipboardManager.copyMessages(messages2forward);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Pages over the activity's live mAllImageAttachments, so removals made in the activity change
     * getCount directly. Each page is a DismissFrameLayout holder that also serves as the page
     * key. Holders are kept in mViewMap by message id, so the event handlers and zoom resets can
     * reach an instantiated page.
     */
    public class PhotoAdapter extends PagerAdapter {
        /**
         * Holds only pages that are currently instantiated; destroyItem removes entries, so
         * lookups for offscreen pages return null.
         */
        private Map<Long, View> mViewMap = new HashMap<>();

        @Override
        public int getCount() {
            return mAllImageAttachments.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {
            final ZoomableDraweeView imageView = new ZoomableDraweeView(container.getContext());
            final ZoomableController zoomableController = imageView.getZoomableController();
            // Double-tap zoom is wired only when the controller is the default implementation that
            // the listener takes.
            if (zoomableController instanceof DefaultZoomableController) {
                imageView.setZoomDoubleTabListener(new ZoomDoubleTabListener(
                        ((DefaultZoomableController) zoomableController)));
            }
            imageView.setAllowTouchInterceptionWhileZoomed(false);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            final AttachmentMessageWrapper<AttachmentImage> wrapper = mAllImageAttachments.get(position);
            final String path = FileUtils.createLocalFileNameFor(wrapper.getMessage(), FileUtils.IO.READ);
            Uri uri;

            // Prefers the downloaded original; otherwise the thumbnail URL becomes the main image.
            if (FileUtils.isFileExists(path))
                uri = ImageUtil.getUriForString(path);
            else
                uri = ImageUtil.getUriForString(wrapper.getAttachment().getThumbnailUrl()); //no original image will fetch thumbnail

            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setPlaceholderImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();

            imageView.setHierarchy(hierarchy);
            // The thumbnail is also the low-res request, shown while the main image loads.
            DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setLowResImageRequest(getImageRequestForThumbnail(wrapper.getAttachment().getThumbnailUrl()))
                    .setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFailure(String id, Throwable throwable) {
                            logger.error("image load failure ", throwable);
                            // On an IllegalArgumentException the controller is replaced with a
                            // thumbnail-only one; other failures are only logged.
                            if (throwable instanceof IllegalArgumentException) {
                                final AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(getImageRequestForThumbnail(wrapper.getAttachment().getThumbnailUrl()))
                                        .setAutoPlayAnimations(true)
                                        .build();
                                imageView.setController(controller);
                            }
                            super.onFailure(id, throwable);
                        }
                    })
                    .setAutoPlayAnimations(true)
                    .build();
            imageView.setController(draweeController);

            // The fixed id lets resetZoom and updateView find the image inside the holder.
            imageView.setId(R.id.image_id);

            final DismissFrameLayout holder = new DismissFrameLayout(container.getContext());
            // The drag-to-dismiss gesture reports through onDismissListener, which fades the
            // background and closes the viewer.
            holder.setDismissListener(onDismissListener);
            holder.setLayoutParams(new ViewPager.LayoutParams());
            holder.addView(imageView);

            //Add caption
            BriviRioEmojTextView tv = new BriviRioEmojTextView(ImageViewerActivity.this);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            // 10 dp converted to pixels for the caption padding.
            int paddingDp = (int) AndroidUtil.dpToPx(10);
            tv.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
            tv.setLayoutParams(lp);
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.color.black_alpha_middle);

            // The caption is the message text with hashtags turned into spans; an empty result
            // hides the caption.
            CharSequence hashTags = StringUtils.makeFontTips(MentionHelper.replaceHashWithSpan(ImageViewerActivity.this,
                            wrapper.getMessage().getText()), false,
                    ContextCompat.getColor(ImageViewerActivity.this, R.color.text_foreground_color)
            );
            tv.setText(hashTags);
            tv.setVisibility(TextUtils.isEmpty(hashTags) ? View.GONE : View.VISIBLE);
            tv.setTextColor(Color.WHITE);

            holder.addView(tv);

            // The transition name and tag are the message id, so the page whose id equals current
            // becomes the shared element.
            if (Build.VERSION.SDK_INT >= 21) {
                imageView.setTransitionName(wrapper.getMessage().getId().toString());
                imageView.setTag(wrapper.getMessage().getId());
                if (wrapper.getMessage().getId() == current) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        // The enter transition animates from the caller's center-crop thumbnail to
                        // fit-center, and the return transition reverses it. The action bar is
                        // shown after entry and hidden as the return begins, and exceptions there
                        // are logged, not thrown.
                        TransitionSet sharedTransition = DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP, ScalingUtils.ScaleType.FIT_CENTER);
                        getWindow().setSharedElementEnterTransition(sharedTransition);
                        TransitionSet exitTransition = DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.FIT_CENTER, ScalingUtils.ScaleType.CENTER_CROP);
                        getWindow().setSharedElementReturnTransition(exitTransition);

                        sharedTransition.addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                try {
                                    getSupportActionBar().show();
                                } catch (Exception e) {
                                    logger.error("onTransitionEnd", e);
                                }
                            }
                        });
                        exitTransition.addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionStart(Transition transition) {
                                try {
                                    getSupportActionBar().hide();
                                } catch (Exception e) {
                                    logger.error("onTransitionStart", e);
                                }
                            }
                        });
                    }
                    // Resumes the transition postponed in onCreate once this page is about to
                    // draw.
                    setStartPostTransition(imageView);
                }
            }
            container.addView(holder);
            // Recorded by message id so that updateView and resetZoom can reach this page.
            mViewMap.put(wrapper.getMessage().getId(), holder);
            return holder;
        }

        /**
         * Builds a non-progressive request with local thumbnail previews; it returns null when no
         * Uri can be made from the URL.
         */
        protected ImageRequest getImageRequestForThumbnail(String url) {
            Uri uri = ImageUtil.getUriForString(url);

            return uri == null
                    ? null
                    : ImageRequestBuilder.newBuilderWithSource(uri)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .setProgressiveRenderingEnabled(false)
                    .build();
        }

        /**
         * Drops the page from mViewMap by its holder, so it works after mAllImageAttachments
         * has shrunk.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mViewMap.values().remove(object);
            container.removeView((View) object);
        }

        /**
         * Reports the holder's index in the current list, or POSITION_NONE when its message is
         * gone, so notifyDataSetChanged destroys removed pages and shifts the rest. For example,
         * after the second of three images is removed, the third image's holder reports 1.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < mAllImageAttachments.size(); i++) {
                if (mViewMap.get(mAllImageAttachments.get(i).getMessage().getId()) == object) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The holder returned by instantiateItem is both the page view and its key.
            return view == object;
        }

        /**
         * Returns the instantiated page of that message to its default zoom; there is no effect
         * when the page is not in mViewMap.
         */
        public void resetZoom(Message message) {
            View view = mViewMap.get(message.getId());
            if (view != null) {
                ZoomableDraweeView imageView = (ZoomableDraweeView) view.findViewById(R.id.image_id);
                if (imageView != null) {
                    ZoomableController zoomableController = imageView.getZoomableController();
                    ((DefaultZoomableController) zoomableController).reset();
                }
            }
        }

        /**
         * Reloads the page's image from the downloaded file, falling back to the thumbnail URL.
         * Unlike instantiateItem, it sets no low-res request and no failure listener, and messages
         * without a live page are skipped.
         */
        public void updateView(Message message) {
            View view = mViewMap.get(message.getId());
            if (view != null) {
                ZoomableDraweeView imageView = (ZoomableDraweeView) view.findViewById(R.id.image_id);
                if (imageView != null) {
                    final AttachmentImage attachment = (AttachmentImage) MessageUtils.extractAttachment(message);
                    final String path = FileUtils.createLocalFileNameFor(message, FileUtils.IO.READ);
                    Uri uri;
                    if (FileUtils.isFileExists(path))
                        uri = ImageUtil.getUriForString(path);
                    else
                        uri = ImageUtil.getUriForString(attachment.getThumbnailUrl()); //no original image will fetch thumbnail
                    DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setAutoPlayAnimations(true)
                            .build();
                    imageView.setController(draweeController);
                    logger.debug("updateView for {}", message.getId());
                }
            }
        }
    }


    /**
     * Connects the drag-to-dismiss gesture to the background fade and to closing the activity.
     */
    private DismissFrameLayout.OnDismissListener onDismissListener = new DismissFrameLayout.OnDismissListener() {
        @Override
        public void onScaleProgress(float progress) {
            // Lowers the background's current alpha by progress times 255, capped at 255; for
            // example, alpha 255 and progress 0.2 give 255 - 51 = 204.
            colorDrawable.setAlpha(Math.min(ALPHA_MAX, colorDrawable.getAlpha() - (int) (progress * ALPHA_MAX)));
        }

        @Override
        public void onDismiss() {
            // From API 21 the override of finishAfterTransition runs, which also sets the exit
            // result and the shared-element mapping.
            if (Build.VERSION.SDK_INT >= 21) {
                finishAfterTransition();
            } else
                finish();
        }

        @Override
        public void onCancel() {
            // A cancelled drag restores the fully opaque background.
            colorDrawable.setAlpha(ALPHA_MAX);
        }

        @Override
        public void onStateChanged(boolean pageIsDragging) {

        }
    };

}
