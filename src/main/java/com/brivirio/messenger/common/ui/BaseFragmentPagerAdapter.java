/*
 * Pager adapter base that tracks the fragment currently at each position. instantiateItem records
 * the fragment the superclass returns, and destroyItem forgets it. getRegisteredFragment looks up
 * a position and returns null when nothing is instantiated there. An optional listener is told
 * each time a fragment is attached to a position.
 */
package com.brivirio.messenger.common.ui;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.brivirio.messenger.LoggerProvider;

import org.slf4j.Logger;

public abstract class BaseFragmentPagerAdapter<FRAGMENT extends Fragment> extends FragmentPagerAdapter {

    protected Logger logger;
    private SparseArray<FRAGMENT> mRegisteredFragments = new SparseArray<FRAGMENT>();

    private InitializerListener<FRAGMENT> mListener;

    public void setListener(InitializerListener<FRAGMENT> listener) {
        mListener = listener;
    }

    public interface InitializerListener<FRAGMENT> {
        void onInitialized(FRAGMENT fragment, int position);
    }

    public BaseFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        this.logger = LoggerProvider.getLogger(getClass());
    }

    @SuppressWarnings("unchecked")
    @Override
    public FRAGMENT instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter can hand back a fragment it already holds instead of a new one. So
        // the listener may fire more than once for the same fragment.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mRegisteredFragments.put(position, (FRAGMENT) fragment);
        if (mListener != null) {
            mListener.onInitialized((FRAGMENT) fragment, position);
        }
        return (FRAGMENT) fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Drops the entry, so from here on getRegisteredFragment returns null for this position.
        mRegisteredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public FRAGMENT getRegisteredFragment(int position) {
        return mRegisteredFragments.get(position);
    }
}
