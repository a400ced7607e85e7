/*
 * Top-level shape of a Giphy search response: the data list of GiphyItem plus a Pagination block,
 * with setters that chain like GiphyItem's.
 */
package com.brivirio.messenger.common.server.facade.impl.search.giphy;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class GiphyResponse implements Serializable {
    private List<GiphyItem> data;
    private Pagination pagination;

    public List<GiphyItem> getData() {
        return data;
    }

    public GiphyResponse setData(List<GiphyItem> data) {
        this.data = data;
        return this;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public GiphyResponse setPagination(Pagination pagination) {
        this.pagination = pagination;
        return this;
    }

    /**
     * Paging numbers as returned, with total_count mapped onto totalCount; with offset 25 and
     * count 25, a following request at offset 50 picks up after this response's items.
     */
    public static class Pagination implements Serializable {
        @Json(name = "total_count")
        private long totalCount;
        private long count;
        private long offset;

        public long getTotalCount() {
            return totalCount;
        }

        public long getCount() {
            return count;
        }

        public long getOffset() {
            return offset;
        }
    }
}
