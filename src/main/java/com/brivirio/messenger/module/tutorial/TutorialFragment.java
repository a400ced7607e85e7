/*
 * Displays one tutorial page. createFor packs a TutorialItem into the fragment arguments,
 * onCreateView binds the views and reads the item back, and onViewCreated fills in the texts and
 * loads the item's Lottie animation with images from the tutorial/ asset folder. play() can be
 * called by the activity before the view exists; it then sets a flag that onViewCreated checks, so
 * playback starts once the animation is loaded.
 */
package com.brivirio.messenger.module.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.brivirio.messenger.R;
import com.brivirio.messenger.common.ui.base.BaseFragment;

public class TutorialFragment extends BaseFragment {

    private static final String ARG_KEY_TUTORIAL_ITEM = "ARG_KEY_TUTORIAL_ITEM";

    /**
     * Passing the item through the arguments lets it survive the system recreating the fragment;
     * putSerializable requires TutorialItem to be Serializable.
     */
    public static TutorialFragment createFor(TutorialItem item) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_KEY_TUTORIAL_ITEM, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Bind(R.id.title)
    protected TextView mTitle;

    @Bind(R.id.subTitle)
    protected TextView mSubTitle;

    @Bind(R.id.animation_view)
    protected LottieAnimationView mAnimationView;

    private TutorialItem mItem;

    private boolean needPlay = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ButterKnife.bind(this, view);

        // The item is read here, before onViewCreated uses mItem; getArguments() holds the item
        // only for fragments built through createFor.
        mItem = (TutorialItem) getArguments().getSerializable(ARG_KEY_TUTORIAL_ITEM);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitle.setText(mItem.getTitle());
        mSubTitle.setText(mItem.getSubTitle());

        // The folder is set together with the JSON path so that images the animation references
        // are looked up under tutorial/.
        mAnimationView.setImageAssetsFolder("tutorial/");
        mAnimationView.setAnimation(mItem.getJsonFileName());

        // This replays a play() call that arrived while mAnimationView was still null.
        if (needPlay) {
            play();
        }
    }


    public void play() {
        // view not created yet: play once it is
        if (mAnimationView == null) {
            needPlay = true;
            return;
        }

        logger.debug("play {}", mItem);
        mAnimationView.playAnimation();
    }
}
