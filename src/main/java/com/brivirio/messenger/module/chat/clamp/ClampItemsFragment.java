/*
 * Shows one page of the chat attachment menu. create stores a page index and a design type in the
 * arguments, onCreate reads them back, and onCreateView uses them to pick one of four layouts
 * before binding views and setting the vote item's visibility. Each click handler passes the tap
 * to the hosting activity, which must implement ClampListener or the cast throws. The fragment is
 * registered on the core event bus from onStart to onStop, so an UpdateClampVoteViewEvent re-reads
 * isNeedVote and refreshes the vote item.
 */
package com.brivirio.messenger.module.chat.clamp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.common.ui.base.BaseFragment;

public class ClampItemsFragment extends BaseFragment {
    private static final String ARG_KEY_PAGE = "arg_key_page";
    private static final String ARG_KEY_DESIGN_TYPE = "arg_key_design_type";

    /**
     * A value of 1 selects the second page layout. Any other value selects the first page,
     * including the default 0 used when the argument is missing.
     */
    private int mPage;
    /**
     * This field is nullable because only some page layouts contain the vote item.
     */
    @Nullable @Bind(R.id.clampMenuVote) protected ViewGroup mVote;
    private DesignType mDesignType;
    @Nullable @Bind(R.id.clampMenuGames) protected ViewGroup mGames;

    /**
     * The values go into the arguments Bundle rather than fields, so they are still there when
     * Android recreates the fragment.
     */
    public static ClampItemsFragment create(int page, DesignType designType) {
        ClampItemsFragment fragment = new ClampItemsFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_KEY_PAGE, page);
        args.putSerializable(ARG_KEY_DESIGN_TYPE, designType);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * This runs only while the fragment is registered, between onStart and onStop. The null check
     * in updateVoteView covers pages that have no vote item.
     */
    public void onEventMainThread(UpdateClampVoteViewEvent event){
        updateVoteView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This needs the arguments set by create; getArguments() is dereferenced without a null
        // check.
        mPage = getArguments().getInt(ARG_KEY_PAGE, 0);
        mDesignType = (DesignType) getArguments().getSerializable(ARG_KEY_DESIGN_TYPE);

    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;

        // Calling equals on the constant also handles a null design type, which falls through to
        // the standard layouts. For example, page 1 with BUSINESSV2 inflates
        // content_clamp_page_business_page_2, and page 0 with any other type inflates
        // content_clamp_page_1.
        if (DesignType.BUSINESSV2.equals(mDesignType)) {

            view = inflater.inflate(
                    mPage == 1 ? R.layout.content_clamp_page_business_page_2 : R.layout.content_clamp_page_business_page_1
                    , container, false);
        }else {
            view = inflater.inflate(
                    mPage == 1 ? R.layout.content_clamp_page_2 : R.layout.content_clamp_page_1
                    , container, false);
        }

        // Binding must come before updateVoteView, because that method reads mVote.
        ButterKnife.bind(this, view);
        updateVoteView();

        return view;
    }

    private void updateVoteView() {
        if (mVote != null) {
            ClampListener clampListener = (ClampListener) getActivity();
            // INVISIBLE keeps the item's space in the layout, unlike GONE, so the other items stay
            // where they are.
            mVote.setVisibility(clampListener.isNeedVote() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This registration is paired with the unregister in onStop, so bus events reach the
        // fragment only while it is started.
        getCoreService().getEventBus().register(this);
    }

    @Override
    public void onStop() {
        getCoreService().getEventBus().unregister(this);
        super.onStop();
    }

    /**
     * This handler and the ones below are called from the binder's listeners and pass the tap
     * straight to the activity.
     */
    @Nullable @OnClick(R.id.clampMenuGallery)
    public void onGalleryViewClick() {
        ((ClampListener) getActivity()).onGalleryViewClick();
    }

    @Nullable @OnClick(R.id.clampMenuAudio)
    public void onAudioViewClick() {
        ((ClampListener) getActivity()).onAudioViewClick();
    }

    @Nullable @OnClick(R.id.clampMenuContact)
    public void onContactViewClick() {
        ((ClampListener) getActivity()).onContactViewClick();
    }

    @Nullable @OnClick(R.id.clampMenuDocument)
    public void onDocumentViewClick() {
        ((ClampListener) getActivity()).onDocumentViewClick();
    }

    @Nullable @OnClick(R.id.clampMenuLocation)
    public void onLocationViewClick() {
        ((ClampListener) getActivity()).onLocationViewClick();
    }

    @Nullable @OnClick(R.id.clampMenuPhoto)
    public void onPhotoViewClick() {
        ((ClampListener) getActivity()).onPhotoViewClick();
    }


    @Nullable @OnClick(R.id.clampMenuVideo)
    public void onVideoViewClick() {
        ((ClampListener) getActivity()).onVideoViewClick();
    }

    @Nullable @OnClick(R.id.clampMenuSearch)
    public void onSearchViewClick() {
        ((ClampListener) getActivity()).onSearchViewClick();
    }

    @Nullable @OnClick(R.id.clampMenuGifRec)
    public void onGifRecViewClick() {
        ((ClampListener) getActivity()).onGifRecViewClick();
    }

    /**
     * The fragment method name differs from the listener method it calls, onVoteViewClick.
     */
    @Nullable @OnClick(R.id.clampMenuVote)
    public void onVoteClick() {
        ((ClampListener) getActivity()).onVoteViewClick();
    }

    @Nullable @OnClick(R.id.clampMenuGames)
    public void onGamesClick() {
        ((ClampListener) getActivity()).onGamesClick();
    }

}
