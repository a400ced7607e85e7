/*
 * Drives one audio attachment row in the chat list: it finds the row's views, colours them by
 * message direction and design type, and forwards play, pause and seek actions to a shared
 * SoundPlayerManager. The player calls back through the PlayerView methods to move the seek bar,
 * swap the play/pause icon and report the track length. Two maps passed in from outside, both
 * keyed by message id, outlive this handler. One keeps the last played position so playback
 * resumes where it stopped. The other caches each track's length so it is only computed once.
 * mSoundPlayer is only set by bindWithPlayer, so that must be called before the row's click or
 * seek handlers run.
 */
package com.brivirio.messenger.module.chat;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Message;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.LoadingProgressViewV2;
import com.brivirio.messenger.core.LogRunnable;
import com.brivirio.messenger.core.extension.attachment.AttachmentAudio;
import com.brivirio.messenger.core.manager.MessageManager;
import com.brivirio.messenger.module.audio.PlayerView;
import com.brivirio.messenger.module.audio.SoundPlayerManager;
import com.brivirio.messenger.module.chat.adapter.ChatAdapter;
import com.brivirio.messenger.utils.ColorFilterUtil;
import com.brivirio.messenger.utils.DebugUtils;
import com.brivirio.messenger.utils.FileUtils;
import com.brivirio.messenger.utils.MediaUtil;
import com.brivirio.messenger.utils.PermissionUtil;

import java.io.File;
import java.util.HashMap;

import org.slf4j.Logger;

public class ChatAudioItemHandler implements PlayerView {

    private final TextView mTitleView;
    private SeekBar mSoundSeekBar;
    private ImageButton mSoundPlay;
    private View mRecorderLayout;
    private TextView mDoneTimeView;
    private TextView mTotalTimeView;
    private SoundPlayerManager mSoundPlayer;
    private Message mMessage;
    /**
     * Shared position map, keyed by message id; a value of 0 is treated the same as no entry,
     * meaning "start from the beginning".
     */
    private HashMap<Long, Integer> mPlayedDurationMap;
    /**
     * Shared length cache, keyed by message id; filled by onSetDuration and read in the
     * constructor to skip recomputing the length.
     */
    private HashMap<Long, Integer> mDurationMap;
    private Drawable mPauseDrawable;
    private Drawable mPlayDrawable;
    private LoadingProgressViewV2 mProgressView;
    private MessageManager mMessageManager;
    private final Context mContext;
    private Drawable mThumbDrawable;
    private Logger logger = LoggerProvider.getLogger(getClass());

    public ChatAudioItemHandler( View rootView, final Message message, final int audioColor,
                                 int audioTextColor, final AttachmentAudio audio,
                                 final ChatAdapter.ChatListener listener, DesignType designType, HashMap<Long,
            Integer> playedDurationMap, HashMap<Long, Integer> audioDurationMap, boolean isPlainTheme ) {

        mContext = rootView.getContext();
        this.mMessage = message;
        this.mPlayedDurationMap = playedDurationMap;
        this.mDurationMap = audioDurationMap;
        mMessageManager = BriviRioApplication.getInstance().getCoreService().getMessageManager();

        mSoundPlay = (ImageButton) rootView.findViewById( R.id.soundPlay );
        mSoundSeekBar = (SeekBar) rootView.findViewById( R.id.soundSeekBar );
        mRecorderLayout = rootView.findViewById( R.id.recorderLayout );
        mDoneTimeView = (TextView) rootView.findViewById( R.id.doneTime );
        mTotalTimeView = (TextView) rootView.findViewById( R.id.totalTime );
        mTitleView = (TextView) rootView.findViewById( R.id.trackTitle );
        mProgressView = (LoadingProgressViewV2) rootView.findViewById( R.id.progressView );
        ImageView audioType = (ImageView) rootView.findViewById( R.id.audioType );
        View circleBg = rootView.findViewById( R.id.circleBg );

        mTitleView.setText( audio.getName() );


        mSoundPlay.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Attaching before checking isPlaying makes this row the player's current target,
                // so the state and callbacks refer to this message.
                mSoundPlayer.attach( ChatAudioItemHandler.this, mMessage );
                if ( mSoundPlayer.isPlaying() ) {
                    mSoundPlayer.pause();
                } else if ( PermissionUtil.isCanWriteStorage( mContext ) ) {
                    Integer playedDuration = mPlayedDurationMap.get( mMessage.getId() );
                    // A stored 0 or no entry plays from the start; any other value resumes there,
                    // e.g. a stored 45000 calls play(45000).
                    if ( playedDuration == null || playedDuration == 0 ) {
                        mSoundPlayer.play();
                    } else {
                        mSoundPlayer.play( playedDuration );
                    }
                } else if ( listener != null ) {
                    listener.requestPermission( new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE } );
                }
            }
        } );
        mTotalTimeView.setText( MediaUtil.getStringDuration( audio.getLength() ) );

        long time = System.currentTimeMillis();
        // A cached length sets the seek bar maximum at once; otherwise the length is worked out in
        // the background, and the bar keeps its layout maximum until then.
        Integer duration = this.mDurationMap.get( message.getId() );
        if ( duration != null ) {
            onSetDuration( duration );
        } else {
            requestForDuration( message );
        }

        logger.debug( "getDuration {}", System.currentTimeMillis() - time );
        mSoundSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                updateTime();
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {

            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {
                mSoundPlayer.attach( ChatAudioItemHandler.this, mMessage );
                if ( mSoundPlayer != null ) {
                    if ( !mSoundPlayer.isPlaying() ) {
                        // While paused, the new position is only recorded in the player, so
                        // dragging the thumb does not start playback.
                        mSoundPlayer.setSeekWithoutPlay( seekBar.getProgress() );
                    } else {
                        mSoundPlayer.seekTo( seekBar.getProgress() );
                    }
                    // The dragged position is saved under the message id so a later play tap or
                    // rebind resumes from it.
                    mPlayedDurationMap.put( mMessage.getId(), mSoundSeekBar.getProgress() );
                    updateTime();
                }
            }

            // Prefers the saved position over the player's live position; only when nothing
            // non-zero is saved is getCurrentPosition shown.
            private void updateTime() {
                Integer playedDuration = mPlayedDurationMap.get( mMessage.getId() );
                if ( playedDuration == null || playedDuration == 0 ) {
                    mDoneTimeView.setText( MediaUtil.getStringDuration( mSoundPlayer.getCurrentPosition() ) );
                } else {
                    mDoneTimeView.setText( MediaUtil.getStringDuration( playedDuration ) );
                }
            }

        } );


        // Incoming messages tint the icons and thumb with the caller's audioColor and keep the
        // caller's text colour; outgoing messages ignore audioColor and use resource colours that
        // depend on the design type.
        if ( !message.getIsMy() ) {
            mPlayDrawable = ColorFilterUtil.getColoredDrawable( mContext, audioColor, R.drawable.ic_audio_play );
            mPauseDrawable = ColorFilterUtil.getColoredDrawable( mContext, audioColor, R.drawable.ic_audio_pause );
            mThumbDrawable = ColorFilterUtil.getColoredDrawable( mContext, audioColor, R.drawable.audio_seeker_thumb );
        } else {
            if ( DesignType.BUSINESSV2.equals( designType ) ) {
                int businessDesignColor = ContextCompat.getColor( mContext, R.color.bg_business_view );
                audioTextColor = ContextCompat.getColor( mContext, R.color.business_text );
                ( (ColorDrawable) mSoundPlay.getBackground() ).setColorFilter( new PorterDuffColorFilter( businessDesignColor, PorterDuff.Mode.SRC_IN ) );
                audioType.setColorFilter( new PorterDuffColorFilter( audioTextColor, PorterDuff.Mode.SRC_IN ) );
                mPlayDrawable = ColorFilterUtil.getColoredDrawable( mContext, businessDesignColor, R.drawable.ic_audio_play );
                mPauseDrawable = ColorFilterUtil.getColoredDrawable( mContext, businessDesignColor, R.drawable.ic_audio_pause );
                mThumbDrawable = ColorFilterUtil.getColoredDrawable( mContext, businessDesignColor, R.drawable.audio_seeker_thumb );
            } else {
                int audioPlayerColor = ContextCompat.getColor( mContext, R.color.briviRioPurple );
                audioTextColor = ContextCompat.getColor( mContext, R.color.grey );
                // In the default outgoing design only the thumb is tinted; the play and pause
                // icons keep their own resource colours.
                mPlayDrawable = ContextCompat.getDrawable( mContext, R.drawable.ic_audio_play );
                mPauseDrawable = ContextCompat.getDrawable( mContext, R.drawable.ic_audio_pause );
                mThumbDrawable = ColorFilterUtil.getColoredDrawable( mContext, audioPlayerColor, R.drawable.audio_seeker_thumb );
            }

        }
        mSoundPlay.setImageDrawable( mPlayDrawable );
        mSoundSeekBar.setThumb( mThumbDrawable );

        mDoneTimeView.setTextColor( audioTextColor );
        mTotalTimeView.setTextColor( audioTextColor );
        mTitleView.setTextColor( audioTextColor );

        // Loading state -1 shows the elapsed time. State 3 hides it and replaces the total time
        // with a repeat-upload or repeat-download label, depending on whether the message is
        // outgoing. Any other state shows elapsed time only for outgoing messages, and shows the
        // file size instead of the length for incoming ones.
        int progressState = mProgressView.getLoadingState();
        if ( progressState == -1 ) {
            mDoneTimeView.setVisibility( View.VISIBLE );
        } else if ( mProgressView.getLoadingState() == 3 ) {
            mDoneTimeView.setVisibility( View.GONE );
            mTotalTimeView.setText( mContext.getText(
                    message.getIsMy() ? R.string.repeat_uploading : R.string.repeat_downloading ) );
        } else {
            mDoneTimeView.setVisibility( message.getIsMy() ? View.VISIBLE : View.GONE );
            if ( !message.getIsMy() ) {
                mTotalTimeView.setText( FileUtils.formatFileSize( audio.getSize() ) );
            }
        }


        // Plain themes and incoming messages use the resource circle colour; outgoing messages in
        // other themes get an opaque white circle.
        if ( isPlainTheme || !message.getIsMy() ) {
            circleBg.setBackground( ColorFilterUtil.getColoredDrawable( mContext,
                    ContextCompat.getColor( mContext, R.color.audio_player_circle_bg_normal ),
                    R.drawable.bg_attach_circle ) );
        } else {
            circleBg.setBackground( ColorFilterUtil.getColoredDrawable( mContext,
                    0xFFFFFFFF,
                    R.drawable.bg_attach_circle ) );
        }
        // Paired with the fixDestroy call in finalize, so each handler's creation and collection
        // are both reported to DebugUtils.
        DebugUtils.fixCreate( this );

    }

    /**
     * Reads the length of the downloaded file on the core service's connection thread, passing 200
     * as the runOnConnectionThread delay argument. If isAttachDownloaded returns null, no length
     * is set or cached, and the next handler built for this message tries again.
     */
    private void requestForDuration( final Message message ) {
        BriviRioApplication.getInstance().getCoreService().runOnConnectionThread( new LogRunnable() {
            @Override
            public void run() {
                String path = mMessageManager.isAttachDownloaded( message );
                if ( path != null ) {
                    int duration = MediaUtil.getDuration( mContext, Uri.fromFile( new File( path ) ) );
                    onSetDuration( duration );
                }
            }

            @Override
            public String getGroup() {
                return "requestForDuration";
            }

            @Override
            public String getLogString() {
                return "requestForDuration";
            }
        }, 200 );
    }

    /**
     * Lets the adapter trigger the same play/pause logic as a user tap on the button.
     */
    public void performPlayClick() {
        mSoundPlay.performClick();
    }

    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy( this );
        super.finalize();
    }

    @Override
    public void bindWithPlayer( SoundPlayerManager soundPlayer ) {
        Message message = soundPlayer.getMessage();
        this.mSoundPlayer = soundPlayer;
        if ( message != null && message.equals( mMessage ) ) {
            mSoundPlayer.attach( this, mMessage );
        }
        Integer playedDuration = mPlayedDurationMap.get( mMessage.getId() );
        if ( playedDuration != null && playedDuration != 0 ) {
            mSoundSeekBar.setProgress( playedDuration );
        }
    }


    @Override
    public void onPositionChanged( int duration ) {
        updateSeekbar( duration );
        mPlayedDurationMap.put( mMessage.getId(), mSoundSeekBar.getProgress() );
    }

    private void updateSeekbar( int seekToPosition ) {
        // A position of 0 jumps straight to the start. Any other value animates the "progress"
        // property linearly over 200 from the current value, e.g. 1000 to 1500 in even steps
        // rather than one jump.
        if ( seekToPosition == 0 ) {
            mSoundSeekBar.setProgress( seekToPosition );
        } else {
            ObjectAnimator anim = ObjectAnimator.ofInt( mSoundSeekBar, "progress", seekToPosition );
            anim.setDuration( 200 );
            anim.setInterpolator( new LinearInterpolator() );
            anim.start();
        }
    }

    @Override
    public void onSetDuration( int duration ) {
        logger.debug( "onSetDuration {}, msg id {}", duration, mMessage.getId() );
        mSoundSeekBar.setMax( duration );
        mDurationMap.put( mMessage.getId(), duration );
    }

    @Override
    public void setPlaying( boolean isPlaying ) {
        // True shows the pause icon and false the play icon, using the drawables coloured in the
        // constructor.
        mSoundPlay.setImageDrawable( isPlaying ? mPauseDrawable : mPlayDrawable );
    }

    @Override
    public void unbindPlayer( SoundPlayerManager player ) {
        setPlaying( false );
        mSoundSeekBar.getProgress();
    }

    public ImageButton getPlayButton() {
        return mSoundPlay;
    }
}
