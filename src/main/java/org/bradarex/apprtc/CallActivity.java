package org.bradarex.apprtc;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Call;
import com.brivirio.messenger.common.ui.base.BaseActivity;
import com.brivirio.messenger.core.manager.CallManager;
import com.brivirio.messenger.module.call.CallConnectionListener;
import com.brivirio.messenger.module.call.CallListener;
import com.brivirio.messenger.module.call.CallService;

import org.webrtc.RendererCommon;
import org.webrtc.StatsReport;

/**
 * The call screen. It hosts CallFragment for the call named in the intent and answers the
 * fragment's controls: hang up, microphone, loudspeaker and the camera switch. There is no peer
 * connection, so no video is captured or shown; the media stand-in of CallService (stubs/) counts
 * as connected once both sides exchanged descriptions. The call itself is run by CallService, and
 * this screen closes once the call ends.
 */
public class CallActivity extends BaseActivity implements CallFragment.OnCallEvents, CallListener, CallConnectionListener {

    /**
     * Runtime permissions a call needs.
     */
    public static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    private static final String TAG_CALL_FRAGMENT = "CallActivity.TAG_CALL_FRAGMENT";
    private static final long CLOSE_DELAY_MS = 1500;
    private static final long SERVICE_WAIT_MS = 500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AppRTCAudioManager mAudioManager;
    private boolean mMicEnabled = true;
    private boolean mVideoEnabled;
    private boolean mRemoteVideo;

    /**
     * True when every permission in MANDATORY_PERMISSIONS is granted.
     */
    public static boolean hasPermission(Context context) {
        for (String permission : MANDATORY_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.screen_call);

        mAudioManager = new AppRTCAudioManager(getApplicationContext());
        mAudioManager.start();

        if (isCallReady()) {
            attachCallFragment();
        } else {
            // A call screen restored after its call ended has nothing to show.
            CallFragment restored = (CallFragment) getSupportFragmentManager().findFragmentByTag(TAG_CALL_FRAGMENT);
            if (restored != null) {
                getSupportFragmentManager().beginTransaction().remove(restored).commitNow();
            }
            // The call service is started together with this screen and may not have taken the
            // call yet; it gets a moment before the screen gives up.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isCallReady()) {
                        attachCallFragment();
                    } else {
                        finish();
                    }
                }
            }, SERVICE_WAIT_MS);
        }
    }

    private static boolean isCallReady() {
        CallService callService = CallService.getInstance();
        return callService != null && callService.getActiveCall() != null;
    }

    private void attachCallFragment() {
        CallService callService = CallService.getInstance();
        mVideoEnabled = callService.isVideoEnabled();

        CallFragment fragment = (CallFragment) getSupportFragmentManager().findFragmentByTag(TAG_CALL_FRAGMENT);
        if (fragment != null) {
            fragment.setListener(this);
        } else {
            fragment = new CallFragment();
            fragment.setListener(this);
            Bundle args = new Bundle();
            String callId = getIntent().getStringExtra(CallManager.ARG_CALL_ID);
            args.putString("org.bradarex.apprtc.CALL_ID",
                    callId != null ? callId : callService.getActiveCall().getCallId());
            args.putBoolean("org.bradarex.apprtc.VIDEO_CALL", mVideoEnabled);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.callFragmentContainer, fragment, TAG_CALL_FRAGMENT)
                    .commitAllowingStateLoss();
        }
        callService.addCallListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        CallService callService = CallService.getInstance();
        if (callService != null) {
            callService.detachCallListener(this);
        }
        if (mAudioManager != null) {
            mAudioManager.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onCallHangUp() {
        CallService callService = CallService.getInstance();
        if (callService != null) {
            callService.hangUp();
        } else {
            finish();
        }
    }

    @Override
    public void onCameraSwitch() {
        // No camera is opened, so there is nothing to switch.
    }

    @Override
    public void onVideoScalingSwitch(RendererCommon.ScalingType scalingType) {
        // No video is rendered.
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        // No video is captured.
    }

    @Override
    public boolean onCamDisableSwitch() {
        mVideoEnabled = !mVideoEnabled;
        CallService callService = CallService.getInstance();
        if (callService != null) {
            callService.setVideoEnabled(mVideoEnabled);
        }
        return mVideoEnabled;
    }

    @Override
    public boolean onToggleMic() {
        mMicEnabled = !mMicEnabled;
        mAudioManager.setMicrophoneMute(!mMicEnabled);
        return mMicEnabled;
    }

    @Override
    public boolean isSpeakerPhoneOn() {
        return mAudioManager.isSpeakerPhoneOn();
    }

    @Override
    public boolean isMicEnabled() {
        return mMicEnabled;
    }

    @Override
    public boolean isVideoEnabled() {
        return mVideoEnabled;
    }

    @Override
    public boolean isIceConnected() {
        CallService callService = CallService.getInstance();
        return callService != null && callService.isMediaConnected();
    }

    @Override
    public boolean hasRemoteVideo() {
        return mRemoteVideo;
    }

    @Override
    public void showMyVideoView(boolean visible) {
        // There is no local preview to show.
    }

    @Override
    public void selectAudioDevice(AppRTCAudioManager.AudioDevice device) {
        mAudioManager.selectAudioDevice(device);
    }

    @Override
    public void onStateChanged(Call call, CallService.CallState callState) {
        // A call that ended by itself closes the screen after its final state was shown; the
        // busy, rejected and timeout states stay, as the screen offers to call again.
        if (CallService.CallState.FINISHED.equals(callState)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, CLOSE_DELAY_MS);
        }
    }

    @Override
    public void onError(Call call, String error) {
    }

    @Override
    public void onActiveCallTick(long seconds) {
    }

    @Override
    public void onVideoEnabled(Call call) {
        mRemoteVideo = true;
        updateVideoView();
    }

    @Override
    public void onVideoDisabled(Call call) {
        mRemoteVideo = false;
        updateVideoView();
    }

    @Override
    public void onIceConnected() {
        CallFragment fragment = (CallFragment) getSupportFragmentManager().findFragmentByTag(TAG_CALL_FRAGMENT);
        if (fragment != null && fragment.getView() != null) {
            fragment.onIceConnected();
            fragment.updateCamIcon();
        }
    }

    @Override
    public void finishActivity() {
        finish();
    }

    @Override
    public void updateEncoderStats(StatsReport[] reports) {
        // No media, no encoder.
    }

    @Override
    public void videoViewEnabled(boolean videoEnable) {
        // No video is rendered.
    }

    /**
     * The peer switched its camera: the screen shows the video call's layout while it is on.
     */
    @Override
    public void updateVideoView() {
        CallFragment fragment = (CallFragment) getSupportFragmentManager().findFragmentByTag(TAG_CALL_FRAGMENT);
        if (fragment != null && fragment.getView() != null) {
            fragment.updateContainerView();
        }
    }
}
