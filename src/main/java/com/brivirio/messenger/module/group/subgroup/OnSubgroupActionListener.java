/*
 * Callback that SubgroupAdapter fires when a subgroup row or its checkbox is tapped.
 */
package com.brivirio.messenger.module.group.subgroup;

import com.brivirio.messenger.common.db.Bubble;

public interface OnSubgroupActionListener {
    void onSubgroupChecked(Bubble subgroup, int position);
}
