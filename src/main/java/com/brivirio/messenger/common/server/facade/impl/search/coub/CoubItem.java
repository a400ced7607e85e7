/*
 * Mirrors the JSON of a Coub search response so Moshi can fill it. Wrapper holds the list of items
 * together with paging numbers. Each item reaches its media URLs through file_versions, then
 * html5, then video or audio, then a high or medium quality entry. The @Json annotations map the
 * snake_case keys onto these camelCase fields.
 */
package com.brivirio.messenger.common.server.facade.impl.search.coub;

import com.squareup.moshi.Json;

import java.io.Serializable;
import java.util.List;

public class CoubItem implements Serializable {
    private String title;

    private String picture;
    private String file;
    @Json(name = "file_versions")
    private FileVersions fileVersions;

    public String getTitle() {
        return title;
    }

    public String getPicture() {
        return picture;
    }

    public String getFile() {
        return file;
    }

    public FileVersions getFileVersions() {
        return fileVersions;
    }

    public static class Wrapper implements Serializable {
        private List<CoubItem> coubs;

        /**
         * The current page and total_pages let a caller tell whether another page exists; for
         * example, page 3 of 3 is the last.
         */
        private long page;
        @Json(name = "total_pages")
        private long totalPages;

        public List<CoubItem> getCoubs() {
            return coubs;
        }

        public long getPage() {
            return page;
        }

        public long getTotalPages() {
            return totalPages;
        }
    }

    public static class FileVersions implements Serializable {
        private Html5 html5;

        public Html5 getHtml5() {
            return html5;
        }

        public static class Html5 implements Serializable {
            private QualityItem video;
            private QualityItem audio;

            public QualityItem getVideo() {
                return video;
            }

            public QualityItem getAudio() {
                return audio;
            }

            public static class UrlItem implements Serializable {
                private String url;

                public String getUrl() {
                    return url;
                }
            }

            /**
             * Each track offers a high and a medium quality entry, and each entry wraps one URL.
             */
            public static class QualityItem implements Serializable {
                private UrlItem high;
                private UrlItem med;

                public UrlItem getMed() {
                    return med;
                }

                public UrlItem getHigh() {
                    return high;
                }
            }
        }
    }
}
