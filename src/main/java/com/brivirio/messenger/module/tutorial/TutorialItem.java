package com.brivirio.messenger.module.tutorial;

import java.io.Serializable;

/**
 * One tutorial page: the animation file (under assets) and the texts shown under it.
 */
public class TutorialItem implements Serializable {

    private final String mJsonFileName;
    private final String mTitle;
    private final String mSubTitle;

    public TutorialItem(String jsonFileName, String title, String subTitle) {
        mJsonFileName = jsonFileName;
        mTitle = title;
        mSubTitle = subTitle;
    }

    public String getJsonFileName() {
        return mJsonFileName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }
}
