/*
 * Binds each ProfileAvatar to a thumbnail that the Fresco pipeline loads from the avatar URL, and
 * reports taps to a listener set through setOnContactAvatarClick. Each thumbnail's tag and
 * transition name come from the hash of its avatar URL. The hosting activity passes the same hash
 * to the viewer, so the tapped view and its transition name go out together.
 */
package com.brivirio.messenger.module.contact.avatar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.module.profile.ProfileAvatar;
import com.brivirio.messenger.utils.ImageUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ContactAvatarAdapter extends ArrayRecyclerAdapter<ProfileAvatar, ContactAvatarViewHolder> {

  private OnContactAvatarClick mOnContactAvatarClick;

  private final Logger logger = LoggerProvider.getLogger(getClass());

  public ContactAvatarAdapter(List<ProfileAvatar> items) {
    super(items);
  }

  public void setOnContactAvatarClick(OnContactAvatarClick onContactAvatarClick) {
    mOnContactAvatarClick = onContactAvatarClick;
  }

  @Override public ContactAvatarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ContactAvatarViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_contact_avatar_thumb, parent, false));
  }

  @Override public void onBindViewHolder(final ContactAvatarViewHolder holder, int position) {
    final ProfileAvatar item = getItemAtPosition(position);

    // The avatar URL string is turned into a Uri for the image request each time a row is bound.
    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(ImageUtil.getUriForString(item.getAvatarUrl())).build();
    // A new hierarchy is built on every bind: both the image and the placeholder are
    // center-cropped and fade in over 100 ms.
    GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(holder.itemView.getResources())
        .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP).setPlaceholderImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
        .setFadeDuration(100).build();

    // Animated avatars start playing as soon as they load, without a separate start call.
    PipelineDraweeControllerBuilder controller  = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(true);
    controller.setImageRequest(imageRequest);

    holder.thumb.setHierarchy(hierarchy);
    holder.thumb.setController(controller.build());
    holder.thumb.setLegacyVisibilityHandlingEnabled(true);

    // The int hash is widened to long, so the tag holds a Long and the transition name is its
    // decimal text. For example, a hash of -1234 gives the name "-1234". Equal URLs always give
    // equal names.
    long hashCode = item.getAvatarUrl().hashCode();
    logger.debug("pos {}, hashcode {}", position, hashCode);
    holder.thumb.setTag(hashCode);
    ViewCompat.setTransitionName(holder.thumb, String.valueOf(hashCode));
    // The listener is set again on every bind so it captures this position's item. The field is
    // read when the tap happens, so a listener set after binding still takes effect, and taps
    // before any listener is set are ignored.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (mOnContactAvatarClick != null) {
          List<View> views = new ArrayList<>();
          views.add(holder.thumb);
          mOnContactAvatarClick.onContactAvatarClick(item, views);
        }
      }
    });
  }
}
