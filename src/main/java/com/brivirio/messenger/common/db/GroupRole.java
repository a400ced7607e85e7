/*
 * Maps group roles to codes 1 to 3. OWNER is still usable but marked deprecated.
 */
package com.brivirio.messenger.common.db;

public enum GroupRole {
    @Deprecated OWNER(1), ADMIN(2), MEMBER(3);

    private int value;
    GroupRole(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
