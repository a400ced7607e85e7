/*
 * Plays sounds for stickers in two ways: by name from the app's raw resources through a Ringtone,
 * or from a sticker's audio file found through StickerManager and played with a MediaPlayer. Both
 * set music content attributes on API 21 and later and the music stream on older releases.
 * Failures are logged and not rethrown. StickerManager is assigned in allManagersCreated, which
 * has to run before the attachment overload is used.
 */
package com.brivirio.messenger.core.manager;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.brivirio.messenger.common.db.Sticker;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.extension.attachment.AttachmentStickerV2;

import java.io.File;

public class StickerSoundManager extends BaseManager {

    private StickerManager mStickerManager;

    public StickerSoundManager(CoreService service) {
        super(service);
    }

    @Override
    public void allManagersCreated() {
        mStickerManager = mCoreService.getStickerManager();
    }

    public void playSoundFor(String resName) {
        logger.debug("playSoundFor {}", resName);

        try {
            // getIdentifier returns 0 when no raw resource has this name, and then nothing plays.
            int rawId = getContext().getResources().getIdentifier(resName, "raw", getContext().getPackageName());

            if (rawId != 0){
                Uri uri = Uri.parse("android.resource://" + getContext().getPackageName() + "/raw/" + resName);
                Ringtone r = RingtoneManager.getRingtone(getContext(), uri);
                if (Build.VERSION.SDK_INT >= 21) {
                    r.setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                } else {
                    //noinspection deprecation
                    r.setStreamType(AudioManager.STREAM_MUSIC);
                }
                r.play();
            }
        } catch (Exception e) {
            logger.error("Error while play ringtone", e);
        }
    }

    public void playSoundFor(AttachmentStickerV2 attachmentStickerV2) {
        // The sticker is looked up by pack ID and sticker ID; an unknown sticker plays nothing.
        final Sticker sticker = mStickerManager.find(attachmentStickerV2.getStickerPackId(), attachmentStickerV2.getStickerId());

        if (sticker == null) {
            return;
        }

        logger.debug("playSoundFor {}", sticker);

        MediaPlayer mp = null;
        try {
            File soundFile = mStickerManager.createFileForAudio(sticker);

            // Existence is only logged. A missing file fails later in setDataSource or prepare and
            // ends in the catch block.
            logger.debug("file exists {}", soundFile.exists());

            mp = new MediaPlayer();
            // Once playback starts, the player releases itself on completion, so nothing else
            // needs to keep a reference to it.
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.setDataSource(soundFile.getAbsolutePath());

            if (Build.VERSION.SDK_INT >= 21) {
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            } else {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }

            // prepare is synchronous and blocks the calling thread until the file is ready to
            // play.
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            logger.error("Error while play ringtone", e);
            // If a step fails before playback completes, the completion listener will not fire, so
            // the player is released here.
            if (mp != null) {
                mp.release();
            }
        }


    }
}
