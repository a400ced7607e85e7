/*
 * Target type for a Freesound text search response: a list of results plus the next field as a
 * string.
 */
package com.brivirio.messenger.common.server.facade.impl.search.freesound;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class FreeSoundResponse implements Serializable {
    private List<Result> results;
    private String next;


    public List<Result> getResults() {
        return results;
    }

    public String getNext() {
        return next;
    }

    public static class Result implements Serializable {
        private String name;
        /**
         * Previews and images arrive as string-to-string maps, so their keys are whatever the
         * response contains.
         */
        private Map<String, String> previews;
        private Map<String, String> images;
        /**
         * Duration is fractional here, unlike the int duration held by SoundSearchItem.
         */
        private double duration;
        private int filesize;

        public String getName() {
            return name;
        }

        public Map<String, String> getPreviews() {
            return previews;
        }

        public Map<String, String> getImages() {
            return images;
        }

        public double getDuration() {
            return duration;
        }

        public int getFilesize() {
            return filesize;
        }
    }
}
