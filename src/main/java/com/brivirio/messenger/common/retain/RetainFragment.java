/*
 * Keeps one model object in a headless fragment that survives configuration changes, so the model
 * outlives activity recreation. getFragment finds the fragment by tag or adds a new one, and
 * callers then seed or read the model through the getters; removeFragment removes it again.
 */
package com.brivirio.messenger.common.retain;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class RetainFragment<T> extends Fragment {

    private T mModel;

    /**
     * The first caller wins: the argument is kept only while no model is held, otherwise the
     * stored model is returned and the argument is dropped.
     */
    public T getModel(T model) {
        if (mModel == null) mModel = model;
        return mModel;
    }
    public T getModelInit(ModelInitializer<T> initializer) {
        // initModel runs only while no model is held, so its construction work happens at most
        // once per retained fragment.
        if (mModel == null) mModel = initializer.initModel();
        return mModel;
    }
    public T getModel() {
        return mModel;
    }
    public void setModel(T model) {
        mModel = model;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this object, and mModel with it, when the host activity is recreated.
        setRetainInstance(true);    // fragment retain instance when rotated
    }

    // Factory methods
    public static <T> RetainFragment<T> getFragment(FragmentManager manager, String tag) {
        // Unchecked cast, so a given tag must always be used with the same model type.
        RetainFragment<T> retainFragment = (RetainFragment<T>) manager.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment<>();
            manager.beginTransaction().add(retainFragment, tag).commit();
        }
        return retainFragment;
    }

    public static void removeFragment(FragmentManager manager, String tag) {
        RetainFragment retainFragment = (RetainFragment) manager.findFragmentByTag(tag);
        if (retainFragment != null) manager.beginTransaction().remove(retainFragment).commit();
    }
}
