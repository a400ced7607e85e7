/*
 * Connects the call screen's views to the fields of a target fragment and sends button clicks to
 * its handler methods. bind looks up each view by resource id in the source, casts it to the
 * field's type where the field needs it, and stores it. Seven of those views also get a click
 * listener that calls one no-argument method on the target. unbind nulls the same sixteen fields,
 * so bind has to run on an inflated hierarchy first, and unbind drops the fragment's references
 * afterwards.
 */
package org.bradarex.apprtc;

import android.view.View;

import butterknife.ButterKnife;

import com.brivirio.messenger.R;

public class CallFragment$$ViewBinder<T extends org.bradarex.apprtc.CallFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, and each field is filled from the view found just
    // before it.
    View view;
    // findRequiredView throws when the id is absent from source, with the quoted description in
    // the message. Every id here must therefore exist in the layout being bound.
    view = finder.findRequiredView(source, R.id.call_name, "field 'mCallName'");
    // castView converts the found View to the field's declared type, so a layout whose view has
    // another type fails here at bind time rather than later.
    target.mCallName = finder.castView(view, R.id.call_name, "field 'mCallName'");
    view = finder.findRequiredView(source, R.id.call_state, "field 'mCallState'");
    target.mCallState = finder.castView(view, R.id.call_state, "field 'mCallState'");
    view = finder.findRequiredView(source, R.id.call_name_vid, "field 'mCallNameVid'");
    target.mCallNameVid = finder.castView(view, R.id.call_name_vid, "field 'mCallNameVid'");
    view = finder.findRequiredView(source, R.id.call_state_vid, "field 'mCallStateVid'");
    target.mCallStateVid = finder.castView(view, R.id.call_state_vid, "field 'mCallStateVid'");
    view = finder.findRequiredView(source, R.id.call_avatar, "field 'mCallAvatar'");
    target.mCallAvatar = finder.castView(view, R.id.call_avatar, "field 'mCallAvatar'");
    view = finder.findRequiredView(source, R.id.callClose, "field 'mCallClose' and method 'close'");
    // Stored without castView, so this field is a plain View and any widget type is accepted under
    // this id.
    target.mCallClose = view;
    // ButterKnife's debouncing listener ignores further clicks until the main thread has handled
    // the current one, so a quick double tap calls close only once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        // The clicked view p0 is not passed on, because the handler takes no arguments.
        target.close();
      }
    });
    // The description names both the field and the method, because this one view is stored and
    // also wired to camDisSwitch.
    view = finder.findRequiredView(source, R.id.callCamSwitch, "field 'mCallCamSwitch' and method 'camDisSwitch'");
    target.mCallCamSwitch = finder.castView(view, R.id.callCamSwitch, "field 'mCallCamSwitch'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.camDisSwitch();
      }
    });
    view = finder.findRequiredView(source, R.id.callMessage, "field 'mCallMessage' and method 'message'");
    target.mCallMessage = finder.castView(view, R.id.callMessage, "field 'mCallMessage'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.message();
      }
    });
    view = finder.findRequiredView(source, R.id.callAccept, "field 'mCallAccept' and method 'acceptClick'");
    target.mCallAccept = finder.castView(view, R.id.callAccept, "field 'mCallAccept'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.acceptClick();
      }
    });
    view = finder.findRequiredView(source, R.id.callReject, "field 'mCallReject' and method 'callRejectClick'");
    target.mCallReject = finder.castView(view, R.id.callReject, "field 'mCallReject'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.callRejectClick();
      }
    });
    view = finder.findRequiredView(source, R.id.callToggleMic, "field 'mToggleMic' and method 'toggleMic'");
    target.mToggleMic = finder.castView(view, R.id.callToggleMic, "field 'mToggleMic'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.toggleMic();
      }
    });
    view = finder.findRequiredView(source, R.id.callSpeaker, "field 'mCallSpeaker' and method 'callSpeakerClick'");
    target.mCallSpeaker = finder.castView(view, R.id.callSpeaker, "field 'mCallSpeaker'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.callSpeakerClick();
      }
    });
    // Both info containers, like the close button, are kept as plain Views with no cast.
    view = finder.findRequiredView(source, R.id.video_call_info_container, "field 'mVideoCallInfoContainer'");
    target.mVideoCallInfoContainer = view;
    view = finder.findRequiredView(source, R.id.call_info_container, "field 'mCallInfoContainer'");
    target.mCallInfoContainer = view;
    view = finder.findRequiredView(source, R.id.progressView, "field 'mProgressViewV2'");
    target.mProgressViewV2 = finder.castView(view, R.id.progressView, "field 'mProgressViewV2'");
    view = finder.findRequiredView(source, R.id.call_wait_view, "field 'mWaitView'");
    target.mWaitView = finder.castView(view, R.id.call_wait_view, "field 'mWaitView'");
  }

  /**
   * Only the fields are cleared. The click listeners set in bind stay on the views and keep
   * referring to target until those views are discarded.
   */
  @Override public void unbind(T target) {
    target.mCallName = null;
    target.mCallState = null;
    target.mCallNameVid = null;
    target.mCallStateVid = null;
    target.mCallAvatar = null;
    target.mCallClose = null;
    target.mCallCamSwitch = null;
    target.mCallMessage = null;
    target.mCallAccept = null;
    target.mCallReject = null;
    target.mToggleMic = null;
    target.mCallSpeaker = null;
    target.mVideoCallInfoContainer = null;
    target.mCallInfoContainer = null;
    target.mProgressViewV2 = null;
    target.mWaitView = null;
  }
}
