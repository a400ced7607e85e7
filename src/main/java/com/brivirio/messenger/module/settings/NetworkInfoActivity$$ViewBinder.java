/*
 * Binds the network statistics screen's views to NetworkInfoActivity and wires its reset button.
 * bind looks up each view by id inside source through the finder and writes it into the matching
 * field of target, then attaches a click listener to the reset button. unbind nulls the same
 * twelve fields so the activity stops holding those views. bind must run before any code reads the
 * fields, and unbind only after that code is done with them.
 */
package com.brivirio.messenger.module.settings;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.InfoItemView;

/**
 * The bound T extends NetworkInfoActivity so the target's fields can be assigned directly; this
 * only compiles while those fields stay non-private and the binder stays in the same package.
 */
public class NetworkInfoActivity$$ViewBinder<T extends com.brivirio.messenger.module.settings.NetworkInfoActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * source is the object the finder searches, the activity itself when ButterKnife.bind(this) is
   * used. Every lookup goes through findRequiredView, so one missing id stops binding with an
   * error that quotes the description string.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted description is used only in error messages when the view is absent or castView
    // cannot convert it to the field's type (InfoItemView here).
    view = finder.findRequiredView(source, R.id.networkInfoSentMessages, "field 'mNetworkInfoSentMessages'");
    target.mNetworkInfoSentMessages = finder.castView(view, R.id.networkInfoSentMessages, "field 'mNetworkInfoSentMessages'");
    view = finder.findRequiredView(source, R.id.networkInfoReceivedMessages, "field 'mNetworkInfoReceivedMessages'");
    target.mNetworkInfoReceivedMessages = finder.castView(view, R.id.networkInfoReceivedMessages, "field 'mNetworkInfoReceivedMessages'");
    view = finder.findRequiredView(source, R.id.networkInfoSentMediaPictures, "field 'mNetworkInfoSentMediaPictures'");
    target.mNetworkInfoSentMediaPictures = finder.castView(view, R.id.networkInfoSentMediaPictures, "field 'mNetworkInfoSentMediaPictures'");
    view = finder.findRequiredView(source, R.id.networkInfoSentMediaVideos, "field 'mNetworkInfoSentMediaVideos'");
    target.mNetworkInfoSentMediaVideos = finder.castView(view, R.id.networkInfoSentMediaVideos, "field 'mNetworkInfoSentMediaVideos'");
    view = finder.findRequiredView(source, R.id.networkInfoSentMediaAudios, "field 'mNetworkInfoSentMediaAudios'");
    target.mNetworkInfoSentMediaAudios = finder.castView(view, R.id.networkInfoSentMediaAudios, "field 'mNetworkInfoSentMediaAudios'");
    view = finder.findRequiredView(source, R.id.networkInfoSentMediaFiles, "field 'mNetworkInfoSentMediaFiles'");
    target.mNetworkInfoSentMediaFiles = finder.castView(view, R.id.networkInfoSentMediaFiles, "field 'mNetworkInfoSentMediaFiles'");
    view = finder.findRequiredView(source, R.id.networkInfoSentMedia, "field 'mNetworkInfoSentMedia'");
    target.mNetworkInfoSentMedia = finder.castView(view, R.id.networkInfoSentMedia, "field 'mNetworkInfoSentMedia'");
    view = finder.findRequiredView(source, R.id.networkInfoReceivedMediaPictures, "field 'mNetworkInfoReceivedMediaPictures'");
    target.mNetworkInfoReceivedMediaPictures = finder.castView(view, R.id.networkInfoReceivedMediaPictures, "field 'mNetworkInfoReceivedMediaPictures'");
    view = finder.findRequiredView(source, R.id.networkInfoReceivedMediaVideos, "field 'mNetworkInfoReceivedMediaVideos'");
    target.mNetworkInfoReceivedMediaVideos = finder.castView(view, R.id.networkInfoReceivedMediaVideos, "field 'mNetworkInfoReceivedMediaVideos'");
    view = finder.findRequiredView(source, R.id.networkInfoReceivedMediaAudios, "field 'mNetworkInfoReceivedMediaAudios'");
    target.mNetworkInfoReceivedMediaAudios = finder.castView(view, R.id.networkInfoReceivedMediaAudios, "field 'mNetworkInfoReceivedMediaAudios'");
    view = finder.findRequiredView(source, R.id.networkInfoReceivedMediaFiles, "field 'mNetworkInfoReceivedMediaFiles'");
    target.mNetworkInfoReceivedMediaFiles = finder.castView(view, R.id.networkInfoReceivedMediaFiles, "field 'mNetworkInfoReceivedMediaFiles'");
    view = finder.findRequiredView(source, R.id.networkInfoReceivedMedia, "field 'mNetworkInfoReceivedMedia'");
    target.mNetworkInfoReceivedMedia = finder.castView(view, R.id.networkInfoReceivedMedia, "field 'mNetworkInfoReceivedMedia'");
    // The reset button is looked up only to attach a listener and is not kept in a field, so its
    // description names the method instead.
    view = finder.findRequiredView(source, R.id.resetNetworkStatistics, "method 'onResetClick'");
    // The debouncing listener filters rapid repeated taps and then calls onResetClick on the
    // activity; the clicked view argument is ignored.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onResetClick();
      }
    });
  }

  /**
   * Clears only the twelve view fields; the listener set on the reset button stays attached to
   * that view.
   */
  @Override public void unbind(T target) {
    target.mNetworkInfoSentMessages = null;
    target.mNetworkInfoReceivedMessages = null;
    target.mNetworkInfoSentMediaPictures = null;
    target.mNetworkInfoSentMediaVideos = null;
    target.mNetworkInfoSentMediaAudios = null;
    target.mNetworkInfoSentMediaFiles = null;
    target.mNetworkInfoSentMedia = null;
    target.mNetworkInfoReceivedMediaPictures = null;
    target.mNetworkInfoReceivedMediaVideos = null;
    target.mNetworkInfoReceivedMediaAudios = null;
    target.mNetworkInfoReceivedMediaFiles = null;
    target.mNetworkInfoReceivedMedia = null;
  }
}
