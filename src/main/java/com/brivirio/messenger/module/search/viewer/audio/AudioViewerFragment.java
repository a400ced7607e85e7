/*
 * Shows one sound search result: a preview image, a play/pause button, a seek bar with playback
 * and buffer progress, an elapsed-time label and the title. getNewInstance stores the item as a
 * serialized argument, onCreateView reads it back, and the player manager fetched in onCreate
 * supplies every position and duration value. Clicks and seek-bar releases go to the manager, and
 * its events come back through the onEventMainThread handlers. Those handlers are registered only
 * between onResume and onPause, and they act only on events for this fragment's item.
 */
package com.brivirio.messenger.module.search.viewer.audio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.server.facade.impl.search.SearchItem;
import com.brivirio.messenger.common.server.facade.impl.search.SoundSearchItem;
import com.brivirio.messenger.common.ui.BrivirioImageLoadProgressBar;
import com.brivirio.messenger.common.ui.BrivirioImageView;
import com.brivirio.messenger.common.ui.base.BaseFragment;
import com.brivirio.messenger.core.manager.OnlinePlayerManager;
import com.brivirio.messenger.module.search.viewer.audio.event.BufferUpdateEvent;
import com.brivirio.messenger.module.search.viewer.audio.event.PauseEvent;
import com.brivirio.messenger.module.search.viewer.audio.event.PlayEvent;
import com.brivirio.messenger.module.search.viewer.audio.event.ProgressUpdateEvent;
import com.brivirio.messenger.module.search.viewer.audio.event.StopEvent;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;

import java.text.MessageFormat;

public class AudioViewerFragment extends BaseFragment {

	public static final String ARG_KEY_SEARCH_ITEM = "AudioViewerFragment.ARG_KEY_SEARCH_ITEM";

	@Bind(R.id.imageViewerImageView)
	BrivirioImageView mImageView;

	@Bind(R.id.progressBar)
	ContentLoadingProgressBar mProgressBar;

	@Bind(R.id.playButton)
	ImageView mPlayButton;

	@Bind(R.id.seekBar)
	SeekBar mSeekBar;

	@Bind(R.id.timeView)
	TextView mTimeView;

	@Bind(R.id.description)
	TextView mDescriptionView;

	private SoundSearchItem mItem;

	private OnlinePlayerManager mPlayerManager;

	/**
	 * onCreateView later casts this argument to SoundSearchItem, so any other SearchItem subtype
	 * fails there with a ClassCastException.
	 */
	public static AudioViewerFragment getNewInstance(SearchItem item) {
		AudioViewerFragment fragment = new AudioViewerFragment();
		Bundle args = new Bundle();
		args.putSerializable(ARG_KEY_SEARCH_ITEM, item);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager is fetched here because onCreate runs before onCreateView, and initState
		// queries the manager there.
		mPlayerManager = getCoreService().getOnlinePlayerManager();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_media_search_audio_viewer, container, false);
		ButterKnife.bind(this, rootView);

		// The item is read before initState and before the title is set, because both use it.
		mItem = (SoundSearchItem) getArguments().getSerializable(ARG_KEY_SEARCH_ITEM);

		BrivirioImageLoadProgressBar progressBar = new BrivirioImageLoadProgressBar(new BrivirioImageLoadProgressBar.ImageLoadingListener() {
			@Override
			public void onImageLoaded() {
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});
		mImageView.getHierarchy().setProgressBarImage(progressBar);

		updateView(mItem);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A seek is issued only when the finger lifts, not for each drag step, and the
				// bar's progress value is passed on unchanged.
				mPlayerManager.seekToProgress(seekBar.getProgress());
			}
		});

		initState();

		mDescriptionView.setText(mItem.getTitle());
		return rootView;
	}

	private void updateProgress() {
		int progress;
		// Progress is the position divided by one hundredth of the duration. For example, a
		// duration of 200000 and a position of 50000 give 50000 / 2000 = 25. A duration under 100
		// gives 0, because duration / 100 would be zero and the division would throw.
		progress = (mPlayerManager.getDuration() >= 100) ? (mPlayerManager.getCurrentPosition() / (mPlayerManager.getDuration() / 100)) : 0;
		mSeekBar.setProgress(progress);
		// The position is split into whole minutes and seconds for those fields, and the
		// hour part is always the literal 00.
		int position = mPlayerManager.getCurrentPosition();
		// For example, a position of 125000 shows as 00:02:05.
		mTimeView.setText(MessageFormat.format("{0}:{1,number,00}:{2,number,00}", "00", (position / 60000) % 60,
				(position / 1000) % 60));
		// Only an exact match of position and duration resets both bars and restores the icon
		// through initState.
		if (mPlayerManager.getDuration() == mPlayerManager.getCurrentPosition())
			initState();
	}

	private void updateView(SearchItem item) {
		AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setUri(item.getPreview()).setAutoPlayAnimations(true).build();
		mImageView.setController(controller);
	}

	@Override
	public boolean getUserVisibleHint() {
		// Every read of this hint resets both bars and refreshes the icon as a side effect, so the
		// views must already be bound.
		initState();
		return super.getUserVisibleHint();
	}

	private void initState() {
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		if (mPlayerManager.isPlayingItem(mItem)) {
			mPlayButton.setImageResource(R.drawable.ic_btn_pause_vector);
		} else {
			mPlayButton.setImageResource(R.drawable.ic_btn_play_vector);
		}
	}

	@OnClick(R.id.playButton)
	void onPlayButtonClick() {
		// This call does not change the icon itself; the icon changes only when the Play, Pause or
		// Stop handlers see a matching event.
		mPlayerManager.play(mItem);
	}

	public void onEventMainThread(BufferUpdateEvent event) {
		final SoundSearchItem mData = event.getData();
		if (mData.equals(mItem)) {
			// The update is posted to the seek bar and runs later on the UI thread. The secondary
			// progress is recomputed from the manager with the same formula as updateProgress,
			// falling back to 0 for a duration under 100.
			mSeekBar.post(new Runnable() {
				@Override
				public void run() {
					int duration = mPlayerManager.getDuration();
					if (duration < 100) {
						mSeekBar.setSecondaryProgress(0);
					} else {
						int progress = mPlayerManager.getCurrentPosition() / (duration / 100);
						mSeekBar.setSecondaryProgress(progress);
					}
				}
			});
		}
	}

	public void onEventMainThread(PlayEvent event) {
		// An event changes the icon only when isOk holds and its item equals this one, so failed
		// events and events for other items are ignored.
		if (event.isOk() && event.getData().equals(mItem)) {
			mPlayButton.setImageResource(R.drawable.ic_btn_pause_vector);
		}
	}

	public void onEventMainThread(PauseEvent event) {
		if (event.isOk() && event.getData().equals(mItem)) {
			mPlayButton.setImageResource(R.drawable.ic_btn_play_vector);
		}
	}

	public void onEventMainThread(StopEvent event) {
		if (event.isOk() && event.getData().equals(mItem)) {
			mPlayButton.setImageResource(R.drawable.ic_btn_play_vector);
		}
	}

	public void onEventMainThread(ProgressUpdateEvent event) {
		if (event.isOk() && event.getData().equals(mItem)) {
			// The bar and the time label are refreshed from the manager's current values, not from
			// the event.
			updateProgress();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// No events arrive while the fragment is paused, so after resuming the views keep their
		// old values until the next event.
		getCoreService().getEventBus().register(this);
	}

	@Override
	public void onPause() {
		getCoreService().getEventBus().unregister(this);
		super.onPause();
	}
}
