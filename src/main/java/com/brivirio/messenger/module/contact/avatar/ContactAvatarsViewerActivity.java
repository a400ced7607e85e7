/*
 * Shows a contact's avatars as swipeable, zoomable full-screen pages, using shared-element
 * transitions to and from the thumbnail that was tapped. startFor puts the contact id, the
 * selected avatar and the tapped thumbnail's tag into the intent. onCreate postpones the enter
 * transition, loads the avatars and moves the pager to the selected one. The adapter tags each
 * image with its avatar URL's hash code. Only the page whose tag equals current sets the window
 * transitions and resumes the postponed transition. On exit, finishAfterTransition returns the
 * visible page's tag and remaps the shared element if the user swiped away; each page sits in a
 * DismissFrameLayout whose drag fades the black background and closes the screen.
 */
package com.brivirio.messenger.module.contact.avatar;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.SharedElementCallback;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ui.DismissFrameLayout;
import com.brivirio.messenger.common.ui.OnSharedViewListener;
import com.brivirio.messenger.common.ui.TransitionListenerAdapter;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.common.ui.zoom.DefaultZoomableController;
import com.brivirio.messenger.common.ui.zoom.ZoomDoubleTabListener;
import com.brivirio.messenger.common.ui.zoom.ZoomableController;
import com.brivirio.messenger.common.ui.zoom.ZoomableDraweeView;
import com.brivirio.messenger.module.profile.ProfileAvatar;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.ImageUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.DraweeTransition;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactAvatarsViewerActivity extends BaseActivity {

    private static final String ARG_KEY_CONTACT_ID = "arg_key_contact_id";
    /**
     * The extra holds the tapped thumbnail's tag, which is an avatar URL hash code stored as a
     * long.
     */
    public static final String ARG_KEY_CURRENT_TAG = "ARG_KEY_CURRENT_TAG";
    public static final String ARG_KEY_SELECTED_PROFILE_AVATAR = "arg_key_selected_profile_avatar";

    @Bind(R.id.viewPager)
    protected ViewPager mViewPager;
    private ProfileAvatarAdapter mPagerAdapter;
    private List<ProfileAvatar> mProfileAvatars = new ArrayList<>();
    /**
     * Tag of the thumbnail that opened the viewer; compared against each page's avatar URL
     * hashCode(), widened from int to long.
     */
    private long current;

    /**
     * Builds the base intent; the avatar extra is read back in onCreate with getSerializableExtra.
     */
    private static Intent prepareFor(final Context context, final long id, final ProfileAvatar selected) {
        Intent dialog = new Intent(context, ContactAvatarsViewerActivity.class);
        dialog.putExtra(ARG_KEY_CONTACT_ID, id);
        dialog.putExtra(ARG_KEY_SELECTED_PROFILE_AVATAR, selected);
        return dialog;
    }

    /**
     * On API 21 and later, context must be both an AppCompatActivity and an OnSharedViewListener,
     * or the casts throw. Each shared view is paired with its own transition name, and the launch
     * uses request code 0 so the caller gets the exit tag as a result. Older versions start the
     * activity plainly, with no transition and no result.
     */
    public static void startFor(final Context context, final long id, long current, final ProfileAvatar selected, List<View> shareViews) {
        final Intent intent = prepareFor(context, id, selected);
        intent.putExtra(ARG_KEY_CURRENT_TAG, current);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<Pair<View, String>> pairs = new ArrayList<>();
            for (View view : shareViews) {
                pairs.add(Pair.create(view, view.getTransitionName()));
            }

            ActivityOptions activityOptions = ActivityOptions
                    .makeSceneTransitionAnimation((AppCompatActivity) context, pairs.toArray(new Pair[pairs.size()]));
            ((AppCompatActivity) context).startActivityForResult(intent, 0, activityOptions.toBundle());
            ((OnSharedViewListener) context).onSharedViewListener(current);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Black background of the container; dragging a page lowers its alpha and cancelling the drag
     * restores it to 255.
     */
    private ColorDrawable colorDrawable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Holds the enter transition until the page matching current has been laid out;
        // setStartPostTransition resumes it from instantiateItem.
        if (Build.VERSION.SDK_INT >= 21) {
            postponeEnterTransition();
        }

        setContentView(R.layout.activity_contact_avatars_viewer);

        ButterKnife.bind(this);

        boolean mSelectCurrent = false;
        initActionBar(true);
        setTitle(R.string.profile_gallery);

        // Hidden during the enter transition; the enter transition's end listener shows it again.
        if (Build.VERSION.SDK_INT >= 21) {
            getSupportActionBar().hide();
        }

        colorDrawable = new ColorDrawable(getResources().getColor(android.R.color.black));
        View container = findViewById(R.id.container);
        container.setBackgroundDrawable(colorDrawable);

        // A missing contact id falls back to 0.
        Contact contact = getCoreService().getContactsManager().load(getIntent().getLongExtra(ARG_KEY_CONTACT_ID, 0));

        current = getIntent().getLongExtra(ARG_KEY_CURRENT_TAG, 0);

        // The list must be filled before setAdapter, because getCount and instantiateItem read
        // mProfileAvatars directly.
        mProfileAvatars = AvatarUtils.getAvatars(contact);
        mPagerAdapter = new ProfileAvatarAdapter();
        mViewPager.setAdapter(mPagerAdapter);

        ProfileAvatar selected = (ProfileAvatar) getIntent().getSerializableExtra(ARG_KEY_SELECTED_PROFILE_AVATAR);
        // The start page is the first avatar whose uuid matches the selected one. If none matches
        // and the selected avatar has a non-empty URL, indexOf(selected), which relies on
        // ProfileAvatar.equals, decides instead. With no selected avatar the pager stays on page
        // 0.
        if (selected != null) {
            int startPosition = 0;
            for (ProfileAvatar p : mProfileAvatars) {
                if (p.getUuid().equals(selected.getUuid())) {
                    startPosition = mProfileAvatars.indexOf(p);
                    mSelectCurrent = true;
                    break;
                }
            }

            if (!mSelectCurrent && !TextUtils.isEmpty(selected.getAvatarUrl())) {
                startPosition = mProfileAvatars.indexOf(selected);
            }
            mViewPager.setCurrentItem(startPosition);
        }
    }

    @Override
    public void onBackPressed() {
        // Resets the zoom first so the return transition animates the unzoomed image.
        ProfileAvatar currentAvatar = this.mProfileAvatars.get(mViewPager.getCurrentItem());
        mPagerAdapter.resetZoom(currentAvatar);
        // The cast to long matters because tags are stored as boxed Long and findViewWithTag
        // compares with equals, so a boxed Integer would never match. The tagged view is the
        // page's ZoomableDraweeView.
        View view = mViewPager.findViewWithTag((long) currentAvatar.getAvatarUrl().hashCode());
        if (view != null && view instanceof SimpleDraweeView) {
            view.setVisibility(View.VISIBLE);
        }
        super.onBackPressed();
    }

    @Override
    public void finishAfterTransition() {
        // Tag of the visible page, computed the same way as the adapter's tags.
        long currentFinder = this.mProfileAvatars.get(mViewPager.getCurrentItem()).getAvatarUrl().hashCode();

        Intent data = new Intent();
        // Reports which avatar is showing on exit to the activity that started this one for a
        // result.
        data.putExtra("ARG_KEY_EXIT_POSITION", currentFinder);
        setResult(RESULT_OK, data);

        // If the user swiped away from the launched avatar, the shared element is remapped to the
        // visible page. For example, launched with current 12345 (URL A) and exited on URL B with
        // tag 678, the name "678" is mapped to B's view. When the tags are equal, the default name
        // mapping already matches.
        if (current != currentFinder) {
            // Map the first shared element name to the child ImageView.
            View view = mViewPager.findViewWithTag(currentFinder);
            if (view != null) {
                setSharedElementCallback(view);
            }
        }

        super.finishAfterTransition();
    }

    /**
     * In the launched activity, the enter callback is also consulted during the return transition,
     * which is why the remap is installed here.
     */
    @TargetApi(21)
    private void setSharedElementCallback(View view) {
        setEnterSharedElementCallback(
                new SharedElementCallback() {
                    @Override
                    public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                        // 포지션과 뷰매핑
                        names.clear();
                        // Clearing both collections makes the visible page's image the only shared
                        // element.
                        sharedElements.clear();
                        names.add(view.getTransitionName());
                        sharedElements.put(view.getTransitionName(), view);
                    }
                });
    }

    @TargetApi(21)
    private void setStartPostTransition(final View view) {
        // One-shot listener: it removes itself so it fires only once, resumes the transition once
        // the view is measured, and returns false to skip this frame so nothing is drawn before
        // the transition begins.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return false;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up button runs the same zoom reset and visibility steps as back, then
        // finishes with the transition.
        if (id == android.R.id.home) {
            ProfileAvatar currentAvatar = this.mProfileAvatars.get(mViewPager.getCurrentItem());
            mPagerAdapter.resetZoom(currentAvatar);
            View view = mViewPager.findViewWithTag((long) currentAvatar.getAvatarUrl().hashCode());
            if (view != null && view instanceof SimpleDraweeView) {
                view.setVisibility(View.VISIBLE);
            }

            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Full opacity for the background drawable.
     */
    private int ALPHA_MAX = 255;
    private DismissFrameLayout.OnDismissListener onDismissListener = new DismissFrameLayout.OnDismissListener() {
        @Override
        public void onDismiss() {
            // On API 21 and later, the activity closes through finishAfterTransition, which also
            // sets the exit-tag result. Older versions just finish, with no result.
            if (Build.VERSION.SDK_INT >= 21) {
                ProfileAvatar currentAvatar = mProfileAvatars.get(mViewPager.getCurrentItem());
                View view = mViewPager.findViewWithTag((long) currentAvatar.getAvatarUrl().hashCode());
                if (view != null && view instanceof SimpleDraweeView) {
                    view.setVisibility(View.VISIBLE);
                }
                finishAfterTransition();
            } else {
                finish();
            }
        }

        @Override
        public void onCancel() {
            colorDrawable.setAlpha(ALPHA_MAX);
        }

        @Override
        public void onStateChanged(boolean inDragging) {

        }

        @Override
        public void onScaleProgress(float progress) {
            // The fade is cumulative, because each call subtracts from the current alpha. For
            // example, starting at 255, a progress of 0.2 gives 255 - 51 = 204, and a second 0.2
            // gives 153. Math.min only caps the value at 255.
            colorDrawable.setAlpha(Math.min(ALPHA_MAX, colorDrawable.getAlpha() - ((int) (progress * ALPHA_MAX))));
        }
    };


    /**
     * Each page is a DismissFrameLayout wrapping one ZoomableDraweeView. The frame is the object
     * the pager tracks.
     */
    public class ProfileAvatarAdapter extends PagerAdapter {

        private static final int TYPE_IMAGE = 0;

        /**
         * Maps an avatar URL hash tag to its page type and frame, letting resetZoom find the
         * visible page. Avatars with equal URLs share one key.
         */
        private Map<Long, androidx.core.util.Pair<Integer, View>> mViewMap = new HashMap<>();
        /**
         * Frames currently attached to the pager, in the order they were created.
         */
        private List<View> mViewList = new ArrayList<>();

        @Override
        public int getCount() {
            return mProfileAvatars.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ProfileAvatar avatar = mProfileAvatars.get(position);

            ZoomableDraweeView view = new ZoomableDraweeView(container.getContext());
            ZoomableController zoomableController = view.getZoomableController();
            // Double-tap zoom is attached only when the view's controller is a
            // DefaultZoomableController.
            if (zoomableController instanceof DefaultZoomableController) {
                view.setZoomDoubleTabListener(new ZoomDoubleTabListener((DefaultZoomableController) zoomableController));
            }
            view.setAllowTouchInterceptionWhileZoomed(false);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            updateImage(avatar, view);

            DismissFrameLayout dismissFrameLayout = new DismissFrameLayout(container.getContext());
            dismissFrameLayout.setDismissListener(onDismissListener);
            ViewGroup.LayoutParams layoutParams = new ViewPager.LayoutParams();
            dismissFrameLayout.setLayoutParams(layoutParams);
            dismissFrameLayout.addView(view);

            // Same derivation as current in startFor, so a page matches the tapped thumbnail only
            // when their URLs hash equally.
            long getTag = avatar.getAvatarUrl().hashCode();
            logger.debug("pos {}, hashcode {}", position, getTag);
            // Transition names and tags exist only on API 21 and later, so tag lookups find
            // nothing on older versions.
            if (Build.VERSION.SDK_INT >= 21) {
                view.setTransitionName(String.valueOf(getTag));
                view.setTag(getTag);

                if (getTag == current) {
                    if (Build.VERSION.SDK_INT >= 21) {
                        // Enter goes from the thumbnail's CENTER_CROP to FIT_CENTER, and return
                        // reverses it, so the image morphs between the cropped thumbnail and the
                        // fitted full view.
                        final TransitionSet enter = DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.CENTER_CROP, ScalingUtils.ScaleType.FIT_CENTER);
                        getWindow().setSharedElementEnterTransition(enter);
                        final TransitionSet exit = DraweeTransition.createTransitionSet(ScalingUtils.ScaleType.FIT_CENTER, ScalingUtils.ScaleType.CENTER_CROP);
                        getWindow().setSharedElementReturnTransition(exit);

                        // The action bar appears after the enter animation and hides as the return
                        // starts. Errors are only logged, so a missing action bar cannot break the
                        // transition.
                        enter.addListener(new TransitionListenerAdapter() {
                            @Override
                            public void onTransitionEnd(Transition transition) {
                                try {
                                    getSupportActionBar().show();
                                } catch (Exception e) {
                                    logger.error("onTransitionEnd", e);
                                }
                            }
                        });

                        exit.addListener(new TransitionListenerAdapter() {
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
                    setStartPostTransition(view);
                }
            }

            container.addView(dismissFrameLayout);

            // Registered on every API level, unlike the tag, so resetZoom works on older versions
            // too.
            mViewMap.put(getTag, new androidx.core.util.Pair<>(TYPE_IMAGE, dismissFrameLayout));
            mViewList.add(dismissFrameLayout);

            return dismissFrameLayout;
        }

        /**
         * Uses FIT_CENTER for both the placeholder and the image and autoplays animated images.
         * The fixed id R.id.image_id is what resetZoom uses to find the image inside its frame.
         */
        private void updateImage(final ProfileAvatar avatar, final View imageView) {
            final ZoomableDraweeView zoomableDraweeView = (ZoomableDraweeView) imageView;
            zoomableDraweeView.setHierarchy(new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .setPlaceholderImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build());

            final DraweeController draweeController = Fresco.newDraweeControllerBuilder()
                    .setUri(ImageUtil.getUriForString(avatar.getAvatarUrl()))
                    .setAutoPlayAnimations(true)
                    .build();

            zoomableDraweeView.setController(draweeController);
            zoomableDraweeView.setId(R.id.image_id);
        }

        @Override
        public int getItemPosition(Object object) {
            // The result is the frame's index in mViewList. Returning POSITION_NONE for an
            // untracked frame makes the pager destroy and recreate it.
            int index = mViewList.indexOf((View) object);

            if (index == -1) {
                return PagerAdapter.POSITION_NONE;
            } else {
                return index;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the avatar's map entry, the list entry and the view, so both lookups track
            // only attached pages.
            ProfileAvatar avatar = mProfileAvatars.get(position);
            mViewMap.remove((long) avatar.getAvatarUrl().hashCode());
            mViewList.remove((View) object);
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the frame view itself, so identity comparison is enough.
            return view == object;
        }

        public void resetZoom(ProfileAvatar currentAvatar) {
            // The long cast is needed for the lookup to match the Long keys stored in
            // instantiateItem.
            final View frameView = mViewMap.get((long) currentAvatar.getAvatarUrl().hashCode()).second;

            if (frameView != null) {
                View innerImageView = frameView.findViewById(R.id.image_id);

                if (innerImageView != null && innerImageView instanceof ZoomableDraweeView) {
                    // The controller is cast straight to DefaultZoomableController, and reset()
                    // returns it to its unzoomed state.
                    DefaultZoomableController defaultZoomableController = (DefaultZoomableController) ((ZoomableDraweeView) innerImageView).getZoomableController();
                    defaultZoomableController.reset();
                }
            }
        }
    }

}
