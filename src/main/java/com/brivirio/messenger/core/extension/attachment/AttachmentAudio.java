/*
 * Describes an audio attachment. The remote reference and file size go to AttachmentBaseUrl, and
 * this class adds whether the audio is a recording or a track plus a length value. getType always
 * reports AUDIO.
 */
package com.brivirio.messenger.core.extension.attachment;

import com.brivirio.messenger.common.db.AttachmentType;

public class AttachmentAudio extends AttachmentBaseUrl {

    private AudioType audioType;
    private int length;

    public AttachmentAudio() {}

    public AttachmentAudio(String jidFrom, String remoteRef, AudioType audioType, int length, long fileSize) {
        super(jidFrom, remoteRef, fileSize);
        this.audioType = audioType;
        this.length = length;
    }

    public AudioType getAudioType() {
        return audioType;
    }

    public int getLength() {
        return length;
    }

    public void setAudioType(AudioType audioType) {
        this.audioType = audioType;
    }

    @Override
    public AttachmentType getType() {
        return AttachmentType.AUDIO;
    }

    public enum AudioType {
        RECORD, TRACK
    }
}
