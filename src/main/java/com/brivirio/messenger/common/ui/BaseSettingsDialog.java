/*
 * Empty DialogFragment subclass that adds no behaviour of its own.
 */
package com.brivirio.messenger.common.ui;

import androidx.fragment.app.DialogFragment;

public class BaseSettingsDialog extends DialogFragment {
}
