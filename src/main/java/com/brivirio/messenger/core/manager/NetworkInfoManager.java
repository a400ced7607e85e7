/*
 * Counts sent and received messages, per attachment type, and their media bytes. A single
 * NetworkInfo is loaded from settings under key_network_info when the manager is built. flush
 * writes it back after each change, so the counts survive restarts. Every update holds a lock on
 * the class object, which all instances share.
 */
package com.brivirio.messenger.core.manager;

import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.extension.attachment.AttachmentBaseUrl;
import com.brivirio.messenger.utils.MessageUtils;

public class NetworkInfoManager extends BaseManager {

    private final NetworkInfo mNetworkInfo;

    public NetworkInfoManager(CoreService service) {
        super(service);
        mNetworkInfo = mSettingsHelperPref.getSetting("key_network_info", new NetworkInfo());
    }

    public void reset() {
        synchronized (NetworkInfoManager.class){
            mNetworkInfo.reset();
            flush();
        }
    }

    private void flush() {
        mSettingsHelperPref.setSetting("key_network_info", mNetworkInfo);
    }

    /**
     * Returns the live shared instance, not a copy, so reading its fields afterwards happens
     * outside the lock.
     */
    public NetworkInfo getInfo() {
        synchronized (NetworkInfoManager.class){
            return mNetworkInfo;
        }
    }

    public void onReceivedMessage(Message message) {
        synchronized (NetworkInfoManager.class){
            mNetworkInfo.receivedMessages += 1;

            // Attachment types other than these four raise only the message count.
            switch (message.getAttachmentType()){
                case IMAGE:
                    mNetworkInfo.receivedPictures += 1;
                    break;
                case VIDEO:
                    mNetworkInfo.receivedVideos += 1;
                    break;
                case AUDIO:
                    mNetworkInfo.receivedAudios += 1;
                    break;
                case FILE:
                    mNetworkInfo.receivedFiles += 1;
                    break;
            }
            flush();
        }
    }

    /**
     * Adds downloaded bytes to an int total, which wraps past 2,147,483,647.
     */
    public void onAttachmentDownloaded(int size) {
        synchronized (NetworkInfoManager.class){
            mNetworkInfo.receivedMediaBytes += size;
            flush();
        }
    }

    public void onSentMessage(Message message) {
        synchronized (NetworkInfoManager.class){
            mNetworkInfo.sentMessages += 1;

            switch (message.getAttachmentType()){
                case IMAGE:
                    mNetworkInfo.sentPictures += 1;
                    break;
                case VIDEO:
                    mNetworkInfo.sentVideos += 1;
                    break;
                case AUDIO:
                    mNetworkInfo.sentAudios += 1;
                    break;
                case FILE:
                    mNetworkInfo.sentFiles += 1;
                    break;
            }
            // Only media attachments add to the sent byte total, taken from the attachment's size
            // after a cast to AttachmentBaseUrl. Received bytes arrive separately through
            // onAttachmentDownloaded.
            if (MessageUtils.isMediaAttachment(message.getAttachmentType())){
                AttachmentBaseUrl attachment = (AttachmentBaseUrl) MessageUtils.extractAttachment(message);
                mNetworkInfo.sentMediaBytes += attachment.getSize();
            }
            flush();
        }
    }

    @Override
    public void allManagersCreated() {

    }

    /**
     * Counter holder stored in settings; reset zeroes all twelve fields.
     */
    public static class NetworkInfo {
        public int sentMessages;
        public int sentPictures;
        public int sentVideos;
        public int sentAudios;
        public int sentFiles;

        public int sentMediaBytes;

        public int receivedMessages;
        public int receivedPictures;
        public int receivedVideos;
        public int receivedAudios;
        public int receivedFiles;

        public int receivedMediaBytes;

        public NetworkInfo() {
        }

        public void reset(){
            sentMessages = 0;
            sentPictures = 0;
            sentVideos = 0;
            sentAudios = 0;
            sentFiles = 0;

            sentMediaBytes = 0;

            receivedMessages = 0;
            receivedPictures = 0;
            receivedVideos = 0;
            receivedAudios = 0;
            receivedFiles = 0;

            receivedMediaBytes = 0;
        }
    }
}
