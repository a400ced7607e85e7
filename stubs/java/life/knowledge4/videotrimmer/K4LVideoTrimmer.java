// Stand-in for the library life.knowledge4.videotrimmer (not served by any registry here),
// written from the callers in this tree: only the members they use.
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnK4LVideoListener;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import life.knowledge4.videotrimmer.utils.BackgroundExecutor;

/**
 * Plays a video and lets the user pick a start and an end with two sliders. Save cuts that range
 * out of the MP4 (at the nearest key frames) into the destination folder and reports it; Cancel
 * reports cancelAction.
 */
public class K4LVideoTrimmer extends LinearLayout {

    private final VideoView mVideoView;
    private final TextView mInfoView;
    private final SeekBar mStartBar;
    private final SeekBar mEndBar;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Uri mSrc;
    private String mDestinationPath;
    private int mMaxDurationMs = Integer.MAX_VALUE;
    private int mDurationMs;
    private OnTrimVideoListener mOnTrimVideoListener;
    private OnK4LVideoListener mOnK4LVideoListener;

    public K4LVideoTrimmer(Context context) {
        this(context, null);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mVideoView = new VideoView(context);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
        videoParams.gravity = Gravity.CENTER;
        addView(mVideoView, videoParams);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                onVideoPrepared(mp);
            }
        });
        mVideoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
            }
        });

        mInfoView = new TextView(context);
        mInfoView.setGravity(Gravity.CENTER);
        addView(mInfoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mStartBar = new SeekBar(context);
        mEndBar = new SeekBar(context);
        SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                keepRangeValid(seekBar == mStartBar);
                mVideoView.seekTo(seekBar.getProgress());
                updateInfo();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mVideoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mStartBar.setOnSeekBarChangeListener(rangeListener);
        mEndBar.setOnSeekBarChangeListener(rangeListener);
        addView(mStartBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mEndBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(HORIZONTAL);
        Button cancel = new Button(context);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mVideoView.stopPlayback();
                if (mOnTrimVideoListener != null) {
                    mOnTrimVideoListener.cancelAction();
                }
            }
        });
        Button save = new Button(context);
        save.setText(android.R.string.ok);
        save.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        buttons.addView(cancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setVideoURI(Uri videoURI) {
        mSrc = videoURI;
        mVideoView.setVideoURI(videoURI);
        mVideoView.requestFocus();
    }

    public void setDestinationPath(String destinationPath) {
        mDestinationPath = destinationPath;
    }

    /**
     * Longest range that can be chosen, in seconds.
     */
    public void setMaxDuration(int maxDurationSeconds) {
        mMaxDurationMs = maxDurationSeconds * 1000;
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        mOnTrimVideoListener = listener;
    }

    public void setOnK4LVideoListener(OnK4LVideoListener listener) {
        mOnK4LVideoListener = listener;
    }

    public void setVideoInformationVisibility(boolean visible) {
        mInfoView.setVisibility(visible ? VISIBLE : GONE);
    }

    private void onVideoPrepared(MediaPlayer mp) {
        mDurationMs = mp.getDuration();
        mStartBar.setMax(mDurationMs);
        mEndBar.setMax(mDurationMs);
        mStartBar.setProgress(0);
        // The range here always starts at 0 and ends at the shorter of the video and the maximum
        // duration. When the video is longer than the maximum, the K4LVideoTrimmer library instead
        // centres a range of the maximum length in it: a 30000 ms video with a 10000 ms maximum
        // gets 10000 to 20000.
        mEndBar.setProgress(Math.min(mDurationMs, mMaxDurationMs));
        updateInfo();
        if (mOnK4LVideoListener != null) {
            mOnK4LVideoListener.onVideoPrepared();
        }
    }

    /**
     * Keeps start before end and the range within the maximum duration, moving the other slider.
     */
    private void keepRangeValid(boolean startMoved) {
        int start = mStartBar.getProgress();
        int end = mEndBar.getProgress();
        if (startMoved) {
            if (end < start) {
                end = start;
            } else if (end - start > mMaxDurationMs) {
                end = start + mMaxDurationMs;
            }
            mEndBar.setProgress(end);
        } else {
            if (start > end) {
                start = end;
            } else if (end - start > mMaxDurationMs) {
                start = end - mMaxDurationMs;
            }
            mStartBar.setProgress(start);
        }
    }

    private void updateInfo() {
        mInfoView.setText(String.format(Locale.US, "%s - %s / %s", formatTime(mStartBar.getProgress()),
                formatTime(mEndBar.getProgress()), formatTime(mDurationMs)));
    }

    private static String formatTime(int ms) {
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void onSaveClicked() {
        // This stub always cuts a new file, even when the sliders cover the whole video. When the
        // range already spans the whole video, the library reports the source Uri as the result
        // without trimming.
        final long start = mStartBar.getProgress();
        final long end = mEndBar.getProgress();
        if (mSrc == null || end <= start) {
            if (mOnTrimVideoListener != null) {
                mOnTrimVideoListener.onError("nothing to trim");
            }
            return;
        }
        mVideoView.pause();
        if (mOnTrimVideoListener != null) {
            mOnTrimVideoListener.onTrimStarted();
        }
        final File src = new File(mSrc.getPath());
        // With no destination path, the file is written to the app's cache folder. The library
        // falls back to the root of external storage instead.
        final File dst = new File(mDestinationPath != null ? mDestinationPath : getContext().getCacheDir().getAbsolutePath(),
                "trimmed_" + System.currentTimeMillis() + ".mp4");
        BackgroundExecutor.execute(new BackgroundExecutor.Task("trim", 0L, "trim") {
            @Override
            public void execute() {
                try {
                    final long[] range = trim(src, dst, start, end);
                    final int[] info = readVideoInfo(dst);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnTrimVideoListener != null) {
                                mOnTrimVideoListener.getResult(Uri.fromFile(dst), range[0], range[1], info[0], info[1], info[2]);
                            }
                        }
                    });
                } catch (final Throwable e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnTrimVideoListener != null) {
                                mOnTrimVideoListener.onError(String.valueOf(e.getMessage()));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Width, height and bit rate of the video, 0 where unknown.
     */
    private static int[] readVideoInfo(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return new int[]{
                    parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                    parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)),
                    parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))};
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int parse(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Copies the samples between startMs and endMs of every track into dst. The range is first
     * widened to the key frames around it. Returns the range actually cut, in milliseconds.
     */
    private static long[] trim(File src, File dst, long startMs, long endMs) throws Exception {
        File folder = dst.getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        List<Track> tracks = movie.getTracks();
        movie.setTracks(new LinkedList<Track>());

        double startTime = startMs / 1000.0;
        double endTime = endMs / 1000.0;
        for (Track track : tracks) {
            if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                startTime = correctTimeToSyncSample(track, startTime, false);
                endTime = correctTimeToSyncSample(track, endTime, true);
                break;
            }
        }

        for (Track track : tracks) {
            long currentSample = 0;
            double currentTime = 0;
            double lastTime = -1;
            long startSample = -1;
            long endSample = -1;
            long[] durations = track.getSampleDurations();
            long timescale = track.getTrackMetaData().getTimescale();
            for (long delta : durations) {
                if (currentTime > lastTime && currentTime <= startTime) {
                    startSample = currentSample;
                }
                if (currentTime > lastTime && currentTime <= endTime) {
                    endSample = currentSample;
                }
                lastTime = currentTime;
                currentTime += (double) delta / timescale;
                currentSample++;
            }
            if (endTime >= currentTime) {
                endSample = currentSample;
            }
            if (startSample < 0 || endSample <= startSample) {
                continue;
            }
            movie.addTrack(new AppendTrack(new CroppedTrack(track, startSample, endSample)));
        }
        if (movie.getTracks().isEmpty()) {
            throw new IllegalStateException("no samples in the chosen range");
        }

        Container out = new DefaultMp4Builder().build(movie);
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            FileChannel channel = fos.getChannel();
            out.writeContainer(channel);
        } finally {
            fos.close();
        }
        return new long[]{Math.round(startTime * 1000), Math.round(endTime * 1000)};
    }

    /**
     * The time of the key frame at or before cutHere, or at or after it when next is true.
     */
    private static double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
        long[] syncSamples = track.getSyncSamples();
        double[] timeOfSyncSamples = new double[syncSamples.length];
        long currentSample = 0;
        double currentTime = 0;
        long timescale = track.getTrackMetaData().getTimescale();
        for (long delta : track.getSampleDurations()) {
            int index = java.util.Arrays.binarySearch(syncSamples, currentSample + 1);
            if (index >= 0) {
                timeOfSyncSamples[index] = currentTime;
            }
            currentTime += (double) delta / timescale;
            currentSample++;
        }
        double previous = 0;
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                return next ? timeOfSyncSample : previous;
            }
            previous = timeOfSyncSample;
        }
        return next ? currentTime : previous;
    }
}
