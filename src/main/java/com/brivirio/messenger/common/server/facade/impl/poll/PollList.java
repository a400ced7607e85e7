/*
 * Wraps a list of ApiPollModel under items, the response shape for group fetches and hidePoll.
 */
package com.brivirio.messenger.common.server.facade.impl.poll;

import java.io.Serializable;
import java.util.List;

public class PollList implements Serializable {
    private List<ApiPollModel> items;

    public List<ApiPollModel> getItems() {
        return items;
    }

    public void setItems(List<ApiPollModel> items) {
        this.items = items;
    }
}
