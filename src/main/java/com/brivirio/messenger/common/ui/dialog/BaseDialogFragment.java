/*
 * Gives dialog fragments the CoreService through the host activity's application, which must be a
 * BriviRioApplication; the fragment must be attached for getActivity() to return it.
 */
package com.brivirio.messenger.common.ui.dialog;

import androidx.fragment.app.DialogFragment;

import com.brivirio.messenger.BriviRioApplication;
import com.brivirio.messenger.core.CoreService;

public class BaseDialogFragment extends DialogFragment {
    protected CoreService getCoreService() {
        return ((BriviRioApplication) getActivity().getApplication()).getCoreService();
    }
}
