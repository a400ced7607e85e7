/*
 * Connects a ClampItemsFragment's inflated page layout to the fragment. bind looks up each clamp
 * menu view by id in the source view, stores the vote and games containers in the fragment's
 * fields, and gives each view it finds a debouncing click listener that calls the matching
 * fragment handler. Every lookup is optional, because each page layout holds only some of these
 * ids. unbind clears the two stored fields and leaves the listeners on the views.
 */
package com.brivirio.messenger.module.chat.clamp;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.brivirio.messenger.R;

public class ClampItemsFragment$$ViewBinder<T extends ClampItemsFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id gives null instead of an exception, so a page without the vote item still
    // binds.
    view = finder.findOptionalView(source, R.id.clampMenuVote, null);
    // mVote gets whatever castView returns, so it can end up null on pages without this id; the
    // fragment's updateVoteView checks for that.
    target.mVote = (ViewGroup) finder.castView(view, R.id.clampMenuVote, "field 'mVote'");
    // The listener goes on only when the lookup found a view, since the layouts differ in which
    // items they contain.
    if (view != null) {
      // DebouncingOnClickListener drops clicks that arrive before the previous one has been
      // handled, so a fast double tap reaches the activity only once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onVoteClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.clampMenuGames, null);
    target.mGames = (ViewGroup) finder.castView(view, R.id.clampMenuGames, "field 'mGames'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onGamesClick();
        }
      });
    }
    // From here on, the fragment keeps no reference to the item, so only a listener is attached
    // and nothing is stored.
    view = finder.findOptionalView(source, R.id.clampMenuGallery, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onGalleryViewClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.clampMenuAudio, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onAudioViewClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.clampMenuContact, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onContactViewClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.clampMenuDocument, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onDocumentViewClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.clampMenuLocation, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onLocationViewClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.clampMenuPhoto, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onPhotoViewClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.clampMenuVideo, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onVideoViewClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.clampMenuSearch, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onSearchViewClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.clampMenuGifRec, null);
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onGifRecViewClick();
        }
      });
    }
  }

  @Override
  public void unbind(T target) {
    // Only the two stored view fields are cleared; this drops the fragment's references to views
    // from a layout that is no longer in use.
    target.mVote = null;
    target.mGames = null;
  }
}
