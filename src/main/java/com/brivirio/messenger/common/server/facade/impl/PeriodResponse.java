/*
 * Parse target for checkPeriod's account request; remainingActivePeriod is a boxed Integer, so it
 * stays null when the response omits it.
 */
package com.brivirio.messenger.common.server.facade.impl;

import java.io.Serializable;

public class PeriodResponse implements Serializable {

    private Integer remainingActivePeriod;

    public Integer getRemainingActivePeriod() {
        return remainingActivePeriod;
    }

    public void setRemainingActivePeriod(Integer remainingActivePeriod) {
        this.remainingActivePeriod = remainingActivePeriod;
    }

}
