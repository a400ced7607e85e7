/*
 * Holds two string values, forceFrom and softFrom, read from a server response, with plain getters
 * and setters; nothing here parses or compares them.
 */
package com.brivirio.messenger.common.server.facade.impl.chat;

import java.io.Serializable;

public class APIVersionResponse  implements Serializable {

    private String forceFrom ;
    private String softFrom ;

    public String getForceFrom() {
        return forceFrom;
    }

    public void setForceFrom(String forceFrom) {
        this.forceFrom = forceFrom;
    }

    public String getSoftFrom() {
        return softFrom;
    }

    public void setSoftFrom(String softFrom) {
        this.softFrom = softFrom;
    }
}
