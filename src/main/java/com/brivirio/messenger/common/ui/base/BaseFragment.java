/*
 * Supplies a common Fragment base that owns an RxJava CompositeDisposable for subclass
 * subscriptions and clears it in onDestroy. It also offers shortcuts to the application's
 * CoreService, its design type and its analytics manager, plus short toasts and progress dialogs
 * built against the current context. The constructor and finalizer pair DebugUtils.fixCreate and
 * fixDestroy around the object's lifetime.
 */
package com.brivirio.messenger.common.ui.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.LoggerProvider;
import com.brivirio.messenger.common.local.DesignType;
import com.brivirio.messenger.core.CoreService;
import com.brivirio.messenger.core.manager.AnalyticsManager;
import com.brivirio.messenger.utils.DebugUtils;
import com.brivirio.messenger.utils.DialogUtils;

import io.reactivex.disposables.CompositeDisposable;

import org.slf4j.Logger;

public class BaseFragment extends Fragment {
    protected Logger logger = LoggerProvider.getLogger(getClass());
    /**
     * Subclasses add their subscriptions here; it is created in the constructor so it exists
     * before any lifecycle callback runs.
     */
    protected CompositeDisposable mCompositeDisposable;

    public BaseFragment() {
        mCompositeDisposable = new CompositeDisposable();
        DebugUtils.fixCreate(this);
    }

    @Override
    protected void finalize() throws Throwable {
        DebugUtils.fixDestroy(this);
        super.finalize();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // clear() disposes every held subscription but leaves the container usable, so the
        // fragment can still add to it if it is created again.
        mCompositeDisposable.clear();
    }

    protected CoreService getCoreService() {
        return BriviRioApplication.getInstance().getCoreService();
    }

    protected DesignType getDesignType() {
        return getCoreService().getDesignType();
    }

    protected AnalyticsManager getAnalyticsManager() {
        return BriviRioApplication.getInstance().getCoreService().getAnalyticsManager();
    }

    protected void toast(String m) {
        // Uses the fragment's current context, which Fragment returns as null once it is detached,
        // so call this only while attached.
        Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show();
    }

    protected ProgressDialog getProgressDialog() {
        return DialogUtils.getProgressDialog(getContext(), false);
    }

    protected ProgressDialog getProgressDialog(boolean isCancelable) {
        return DialogUtils.getProgressDialog(getContext(), isCancelable);
    }
}
