/*
 * Changes and restores system audio around a call. start saves the current mode, speakerphone and
 * mute state, switches to communication mode and applies the selected device. stop writes the
 * saved values back. Both are guarded by mStarted, so repeated calls do nothing. selectAudioDevice
 * and setMicrophoneMute act on the system at once, whether or not start has run.
 */
package org.bradarex.apprtc;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes call audio between the earpiece and the loudspeaker and mutes the microphone. It puts
 * the audio system in communication mode while started and restores the previous settings when
 * stopped.
 */
public class AppRTCAudioManager {

    /**
     * Where call audio is played.
     */
    public enum AudioDevice {
        SPEAKER_PHONE, EARPIECE
    }

    private final AudioManager mAudioManager;
    /**
     * Stays MODE_INVALID until start copies in the real mode.
     */
    private int mSavedAudioMode = AudioManager.MODE_INVALID;
    private boolean mSavedSpeakerphoneOn;
    private boolean mSavedMicrophoneMute;
    private boolean mStarted;
    /**
     * Applied when start runs; it defaults to the earpiece.
     */
    private AudioDevice mSelectedDevice = AudioDevice.EARPIECE;

    public AppRTCAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start() {
        // A second start would overwrite the saved settings with the call's own, so it returns
        // early.
        if (mStarted) {
            return;
        }
        // Saved before any change, so that stop can restore the state from before the call.
        mSavedAudioMode = mAudioManager.getMode();
        mSavedSpeakerphoneOn = mAudioManager.isSpeakerphoneOn();
        mSavedMicrophoneMute = mAudioManager.isMicrophoneMute();
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Applies a device chosen before start, once the audio system is in communication mode.
        selectAudioDevice(mSelectedDevice);
        mStarted = true;
    }

    public void stop() {
        if (!mStarted) {
            return;
        }
        // Restores speakerphone and mute before the mode, reversing the order start changed them
        // in.
        mAudioManager.setSpeakerphoneOn(mSavedSpeakerphoneOn);
        mAudioManager.setMicrophoneMute(mSavedMicrophoneMute);
        mAudioManager.setMode(mSavedAudioMode);
        mStarted = false;
    }

    /**
     * Records the choice and sets speakerphone on only for SPEAKER_PHONE, even before start.
     */
    public void selectAudioDevice(AudioDevice device) {
        mSelectedDevice = device;
        mAudioManager.setSpeakerphoneOn(AudioDevice.SPEAKER_PHONE.equals(device));
    }

    public AudioDevice getSelectedAudioDevice() {
        return mSelectedDevice;
    }

    /**
     * Reports the selection kept here, not a value read back from the system.
     */
    public boolean isSpeakerPhoneOn() {
        return AudioDevice.SPEAKER_PHONE.equals(mSelectedDevice);
    }

    public void setMicrophoneMute(boolean mute) {
        mAudioManager.setMicrophoneMute(mute);
    }

    /**
     * Unlike isSpeakerPhoneOn, this reads the current state from the system.
     */
    public boolean isMicrophoneMute() {
        return mAudioManager.isMicrophoneMute();
    }
}
