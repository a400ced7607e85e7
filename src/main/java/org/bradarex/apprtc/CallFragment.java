package org.bradarex.apprtc;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Bubble;
import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.db.Contact;
import com.brivirio.messenger.common.ext.ImageLoader;
import com.brivirio.messenger.common.ext.ImageSize;
import com.brivirio.messenger.common.ui.ArrayRecyclerAdapter;
import com.brivirio.messenger.common.ui.BrivirioCircleImageView;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.manager.BubbleManager;
import com.brivirio.messenger.core.manager.CallManager;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.call.CallListener;
import com.brivirio.messenger.module.call.CallService;
import com.brivirio.messenger.module.call.CallViewListener;
import com.brivirio.messenger.module.call.RippleBackground;
import com.brivirio.messenger.module.chat.BaseChatActivity;
import com.brivirio.messenger.utils.AvatarUtils;
import com.brivirio.messenger.utils.ContactsUtil;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.PermissionUtil;
import com.brivirio.messenger.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.RendererCommon;

/**
 * Call screen: shows call state from CallService, takes accept and decline gestures from the
 * ripple view, and forwards button actions to the host through OnCallEvents. setListener must be
 * called before onCreateView, because view setup reads mic, video and speaker state from
 * callEvents.
 */
public class CallFragment extends BaseFragment implements CallListener, CallViewListener {

    private CallManager mCallManager;
    private ImageLoader mImageLoader;
    private MessageManager mMessageManager;
    private BubbleManager mBubbleManager;

    @Bind(R.id.call_name)
    protected TextView mCallName;
    @Bind(R.id.call_state)
    protected TextView mCallState;
    @Bind(R.id.call_name_vid)
    protected TextView mCallNameVid;
    @Bind(R.id.call_state_vid)
    protected TextView mCallStateVid;
    @Bind(R.id.call_avatar)
    protected BrivirioCircleImageView mCallAvatar;
    @Bind(R.id.progressView)
    protected LoadingProgressViewV2 mProgressViewV2;
    @Bind(R.id.call_wait_view)
    protected RippleBackground mWaitView;

    @Bind(R.id.video_call_info_container)
    protected View mVideoCallInfoContainer;
    @Bind(R.id.call_info_container)
    protected View mCallInfoContainer;

    @Bind(R.id.callClose)
    protected View mCallClose;
    @Bind(R.id.callCamSwitch)
    protected ImageView mCallCamSwitch;
    @Bind(R.id.callMessage)
    protected ImageView mCallMessage;
    @Bind(R.id.callAccept)
    protected ImageView mCallAccept;
    @Bind(R.id.callReject)
    protected ImageView mCallReject;
    @Bind(R.id.callToggleMic)
    protected ImageView mToggleMic;
    @Bind(R.id.callSpeaker)
    protected ImageView mCallSpeaker;

    private OnCallEvents callEvents;
    private Call mCall;

    private RendererCommon.ScalingType scalingType;
    private boolean videoCallEnabled = true;
    private AudioManager mAudioManager;
    private AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The managers are fetched here so they exist before onCreateView and the click handlers
        // use them.
        mCallManager = getCoreService().getCallManager();
        mImageLoader = getCoreService().getImageLoader();
        mMessageManager = getCoreService().getMessageManager();
        mBubbleManager = getCoreService().getBubbleManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewGroup = inflater.inflate(R.layout.fragment_call, container, false);
        ButterKnife.bind(this, viewGroup);

        final Bundle args = getArguments();
        // The call id, the video flag and the initiator flag all come from the arguments, and
        // mCall is assigned only in this branch.
        if (args != null) {
            String callId = args.getString("org.bradarex.apprtc.CALL_ID");
            mCall = mCallManager.getCallById(callId);
            String callName = ContactsUtil.getContactName(mCall.getContact());
            mCallName.setText(callName);
            mCallNameVid.setText(callName);

            videoCallEnabled = args.getBoolean("org.bradarex.apprtc.VIDEO_CALL", true);
            if (videoCallEnabled) {
                args.getBoolean("org.appsopt.apprtc.VIDEO_CAPTUREQUALITYSLIDER", false);
            }

            // The side that placed the call starts without an accept button.
            if (mCall.getInitiator()) {
                mCallAccept.setVisibility(View.GONE);
            }
        }

        scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

        CallService callService = CallService.getInstance();
        Call activeCall = callService.getActiveCall();
        // With no active call there is nothing to show, so the activity is closed and no listener
        // is registered.
        if (activeCall == null) {
            getActivity().finish();
            return viewGroup;
        }

        // The current state is applied once before registering, so the screen matches the call
        // even if no later change arrives.
        onStateChanged(activeCall, callService.getCallState());
        callService.addCallListener(this);
        mWaitView.setCallViewListener(this);

        // These icons take their state from callEvents at creation time.
        updateCamIcon();
        updateSpeakerIcon();
        setMicIcon(callEvents.isMicEnabled());

        Contact contact = mCall.getContact();

        String callName = ContactsUtil.getContactName(contact);
        mCallName.setText(callName);
        mCallNameVid.setText(callName);

        String avatarURL = AvatarUtils.getCurrentAvatarUrl(contact);
        // The avatar is loaded at 512x512 only for a non-blank URL; otherwise the layout's default
        // image stays.
        if (StringUtils.isNotBlank(avatarURL)) {
            mImageLoader.displayImage(avatarURL, mCallAvatar,
                    false, null, new ImageSize(512, 512), true);
        }
        mProgressViewV2.setDrawCancelDrawable(false);
        mProgressViewV2.setViewColorStyle(1);

        return viewGroup;
    }

    private void showVideoCallInfo() {
        mCallInfoContainer.setVisibility(View.GONE);
        mVideoCallInfoContainer.setVisibility(View.VISIBLE);
    }

    private void showCallInfo() {
        mCallInfoContainer.setVisibility(View.VISIBLE);
        mVideoCallInfoContainer.setVisibility(View.GONE);
    }

    /**
     * The camera shows as active only when video is enabled and ICE is connected. For example,
     * with video on but ICE pending, the icon is inactive and the own preview is hidden.
     */
    public void updateCamIcon() {
        boolean isCamAvailable = callEvents.isVideoEnabled();
        boolean iceConnected = callEvents.isIceConnected();

        logger.debug("videoEnabled {}, iceConnected {}", isCamAvailable, iceConnected);

        isCamAvailable = isCamAvailable && iceConnected;
        setCamIcon(isCamAvailable);
    }

    /**
     * The audio-only layout is used only when there is neither local nor remote video; either one
     * switches to the video layout.
     */
    public void updateContainerView() {
        boolean isVideoCall = callEvents.isVideoEnabled();
        boolean showVideo = callEvents.hasRemoteVideo();

        logger.debug("updateContainerView videoEnabled {}, hasRemoteVideo {}", isVideoCall, showVideo);

        if (!isVideoCall && !showVideo) {
            showCallInfo();
        } else {
            showVideoCallInfo();
        }
    }

    private void setMicIcon(boolean enabled) {
        if (enabled) {
            mToggleMic.setImageResource(R.drawable.ic_mic_on_vector);
        } else {
            mToggleMic.setImageResource(R.drawable.ic_mic_off_vector);
        }
    }

    private void setCamIcon(boolean enabled) {
        if (enabled) {
            mCallCamSwitch.setImageResource(R.drawable.ic_video_active_vector);
        } else {
            mCallCamSwitch.setImageResource(R.drawable.ic_video_vector);
        }
        // The icon and the local preview are toggled together, so they always agree.
        callEvents.showMyVideoView(enabled);
    }

    private void updateSpeakerIcon() {
        if (callEvents.isSpeakerPhoneOn()) {
            mCallSpeaker.setImageResource(R.drawable.ic_speaker_vector);
        } else {
            mCallSpeaker.setImageResource(R.drawable.ic_speaker_off_vector);
        }
    }

    /**
     * Called once ICE connects, to drop the connecting spinner.
     */
    public void onIceConnected() {
        // -1 hides the progress view
        mProgressViewV2.setLoadingState(-1);
    }

    @Override
    public void onActiveCallTick(long seconds) {
        final String time = MediaUtil.getCallStringDuration(seconds * 1000);
        setState(time);
    }

    @Override
    public void onError(Call call, String reason) {
        logger.debug("onError {}", reason);
        Toast.makeText(getContext(), reason, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onStateChanged(Call call, CallService.CallState state) {
        // A state not listed here leaves the views unchanged.
        if (CallService.CallState.WAITING.equals(state)) {
            processWaiting();
        } else if (CallService.CallState.IN_PROCESS.equals(state)) {
            processInProcess();
        } else if (CallService.CallState.REQUESTING.equals(state)) {
            processRequesting();
        } else if (CallService.CallState.GRANTED.equals(state)) {
            processGranted();
        } else if (CallService.CallState.FORBIDDEN.equals(state)) {
            processForbidden();
        } else if (CallService.CallState.REJECTED.equals(state)) {
            processRejected(call);
        } else if (CallService.CallState.ACCEPTED.equals(state)) {
            processAccepted();
        } else if (CallService.CallState.TIMEOUT.equals(state)) {
            processTimeout(call);
        } else if (CallService.CallState.FINISHED.equals(state)) {
            processFinished();
        }

        logger.debug("onStateChanged {}", state);
    }

    private void processWaiting() {
        hideAll();
        mWaitView.setVisibility(View.VISIBLE);
        mWaitView.startRippleAnimation();
    }

    private void processInProcess() {
        hideAll();

        mCallCamSwitch.setVisibility(View.VISIBLE);
        mCallMessage.setVisibility(View.VISIBLE);
        mToggleMic.setVisibility(View.VISIBLE);
        mCallReject.setVisibility(View.VISIBLE);
        mCallSpeaker.setVisibility(View.VISIBLE);

        setState(getString(R.string.call_calling));
        updateContainerView();
        // The spinner (state 1) stays until ICE connects; -1 hides it.
        if (callEvents.isIceConnected()) {
            mProgressViewV2.setLoadingState(-1);
        } else {
            mProgressViewV2.setLoadingState(1);
        }
    }

    private void setState(String text) {
        mCallState.setText(text);
        mCallStateVid.setText(text);
    }

    private void processGranted() {
        hideAll();
        mCallReject.setVisibility(View.VISIBLE);
        mProgressViewV2.setLoadingState(1);
        setState(getString(R.string.call_calling));
    }

    /**
     * Busy: close and accept are offered, and accept re-dials when this side placed the call.
     */
    private void processForbidden() {
        hideAll();
        mCallClose.setVisibility(View.VISIBLE);
        mCallAccept.setVisibility(View.VISIBLE);
        setState(getString(R.string.call_busy));
    }

    private void processRejected(Call call) {
        hideAll();
        mCallClose.setVisibility(View.VISIBLE);
        mCallAccept.setVisibility(View.VISIBLE);
        // The caller sees "rejected" and the callee sees "cancelled".
        if (call.getInitiator()) {
            setState(getString(R.string.call_rejected));
        } else {
            setState(getString(R.string.call_cancelled));
        }
    }

    private void processAccepted() {
        hideAll();
        mCallReject.setVisibility(View.VISIBLE);
        // The status text stays empty until onActiveCallTick fills it with the duration.
        setState("");
    }

    private void processTimeout(Call call) {
        hideAll();
        mCallClose.setVisibility(View.VISIBLE);
        mCallAccept.setVisibility(View.VISIBLE);
        // The caller sees "not available" and the callee sees "missed call".
        if (call.getInitiator()) {
            setState(getString(R.string.not_available));
        } else {
            setState(getString(R.string.missed_call));
        }
    }

    private void processFinished() {
        hideAll();
        setState(getString(R.string.end_of_call));
    }

    /**
     * Each state handler except processRequesting starts here, so buttons from a previous state
     * never stay visible. This also stops the ripple animation.
     */
    private void hideAll() {
        mProgressViewV2.setLoadingState(-1);
        mCallClose.setVisibility(View.GONE);
        mCallCamSwitch.setVisibility(View.GONE);
        mCallMessage.setVisibility(View.GONE);
        mCallAccept.setVisibility(View.GONE);
        mCallReject.setVisibility(View.GONE);
        mToggleMic.setVisibility(View.GONE);
        mCallSpeaker.setVisibility(View.GONE);
        mWaitView.setVisibility(View.GONE);
        mWaitView.stopRippleAnimation();
    }

    /**
     * This does not call hideAll, so views shown by an earlier state remain.
     */
    private void processRequesting() {
        mCallReject.setVisibility(View.VISIBLE);
        mProgressViewV2.setLoadingState(1);
        setState(getString(R.string.call_calling));
    }

    @OnClick(R.id.callSpeaker)
    protected void callSpeakerClick() {
        // This toggles only between earpiece and speakerphone. The icon is then read back from
        // callEvents, not from the choice made here.
        if (callEvents.isSpeakerPhoneOn()) {
            callEvents.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
        } else {
            callEvents.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        }
        updateSpeakerIcon();
    }

    /**
     * As caller, accept re-dials the contact through a new call activity. As callee, permissions
     * come first. Without a running CallService a call activity is started; otherwise the call is
     * accepted in place.
     */
    @OnClick(R.id.callAccept)
    protected void acceptClick() {
        if (mCall.getInitiator()) {
            getCoreService().getCallManager().startCallActivityFor(getContext(), mCall.getContact());
        } else {
            if (CallActivity.hasPermission(getContext())) {
                if (CallService.getInstance() == null) {
                    getCoreService().getCallManager().startCallActivityFor(getContext(), mCall.getContact());
                } else {
                    mCallManager.callAccepted(mCall);
                }
            } else {
                // Request code 255 is matched in onRequestPermissionsResult.
                requestPermissions(CallActivity.MANDATORY_PERMISSIONS, 255);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a grant for 255, accept is retried. A denial or any other code goes to the
        // superclass.
        if (requestCode == 255 && PermissionUtil.isPermissionGranted(grantResults)) {
            acceptClick();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @OnClick(R.id.callMessage)
    protected void message() {
        // The call screen is closed first, then the chat with the same contact is opened.
        getActivity().finish();
        startActivity(BaseChatActivity.prepareFor(getContext(), mCall.getContact()));
    }

    @OnClick(R.id.callClose)
    protected void close() {
        getActivity().finish();
    }

    @OnClick(R.id.callCamSwitch)
    protected void camDisSwitch() {
        boolean disabled = callEvents.onCamDisableSwitch();
        // The icon is active only if the switch reports true and ICE is connected.
        setCamIcon(disabled && callEvents.isIceConnected());

        updateContainerView();
    }

    @OnClick(R.id.callToggleMic)
    protected void toggleMic() {
        boolean enabled = callEvents.onToggleMic();
        setMicIcon(enabled);
    }

    @OnClick(R.id.callReject)
    protected void callRejectClick() {
        callEvents.onCallHangUp();
    }

    @Override
    public void onDestroy() {
        CallService service = CallService.getInstance();
        // The service may already be gone. Detaching stops callbacks into a destroyed fragment.
        if (service != null) {
            service.detachCallListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Implemented by the host. onCamDisableSwitch and onToggleMic return the state after the
     * toggle.
     */
    public static interface OnCallEvents {

        void onCallHangUp();

        void onCameraSwitch();

        void onVideoScalingSwitch(RendererCommon.ScalingType scalingType);

        void onCaptureFormatChange(int width, int height, int framerate);

        /**
         * The return value is treated as "camera active" when combined with ICE state.
         */
        boolean onCamDisableSwitch();

        /**
         * Returns the new mic state; true shows the mic-on icon.
         */
        boolean onToggleMic();

        boolean isSpeakerPhoneOn();

        boolean isMicEnabled();

        boolean isVideoEnabled();

        boolean isIceConnected();

        boolean hasRemoteVideo();

        void showMyVideoView(boolean visible);

        void selectAudioDevice(AppRTCAudioManager.AudioDevice device);
    }

    public void setListener(OnCallEvents listener) {
        this.callEvents = listener;
    }

    /**
     * Ripple-view gestures reach the same handlers as the buttons.
     */
    @Override
    public void onAccept() {
        acceptClick();
    }

    @Override
    public void onDecline() {
        callRejectClick();
    }

    @Override
    public void onVideoEnabled(Call call) {

    }

    @Override
    public void onVideoDisabled(Call call) {

    }

    /**
     * Quick-reply dialog with six fixed texts. Picking one hangs up and sends that text to the
     * contact. mAlertDialog holds the last dialog shown, so a row click can dismiss it.
     */
    @Override
    public void onMessage() {
        Context context = getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because the dialog supplies its own.
        View dialoglayout = inflater.inflate(R.layout.dialog_call_message, null, false);
        final RecyclerView rv = (RecyclerView) dialoglayout.findViewById(R.id.recyclerView);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        List<String> data = new ArrayList<>();
        data.add(getString(R.string.cant_talk_now));
        data.add(getString(R.string.i_ll_call_you_later));
        data.add(getString(R.string.i_ll_call_you_right_back));
        data.add(getString(R.string.i_m_on_my_way));
        data.add(getString(R.string.please_send_a_message));
        data.add(getString(R.string.can_you_call_back_later));
        rv.setAdapter(new MessagesAdapter(data));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialoglayout);

        mAlertDialog = builder.create();
        // The window feature must be requested before show.
        mAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAlertDialog.show();
    }

    public class MessagesAdapter extends ArrayRecyclerAdapter<String, MessageViewHolder> {

        public MessagesAdapter(List<String> data) {
            super(data);
        }

        @Override
        public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_call_message, parent, false));
        }

        @Override
        public void onBindViewHolder(MessageViewHolder holder, int position) {
            final String item = getItemAtPosition(position);
            holder.text.setText(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Order: dismiss the dialog, hang up, then send the reply.
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                    }

                    callRejectClick();

                    // The reply goes to the single chat with the call's contact, which is created
                    // if none exists.
                    Bubble b = mBubbleManager.getOrCreateMainSingle(mCall.getContact());
                    mMessageManager.sendTextMessage(b, item, null);
                }
            });
        }
    }

    /**
     * Row holder for a quick reply. Its text view is bound from divstar.ico4a.R.id.text, not the
     * app's R.
     */
    public class MessageViewHolder extends RecyclerView.ViewHolder {
        @Bind(divstar.ico4a.R.id.text)
        public TextView text;

        public MessageViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
