/*
 * Reads and writes saved status texts through StatusDao, including the localized default set.
 * Defaults carry their index in the default_statuses array, while user-added texts carry -1. This
 * lets updateLanguageText rewrite only the defaults from the current resources.
 */
package com.brivirio.messenger.module.status;

import android.content.Context;

import com.brivirio.messenger.R;
import com.brivirio.messenger.common.db.Status;
import com.brivirio.messenger.common.db.dao.StatusDao;

import java.util.List;

public class StatusHelper {

    private Context mContext;
    private StatusDao mStatusDao;

    public StatusHelper(Context context, StatusDao dao) {
        this.mContext = context;
        this.mStatusDao = dao;
    }

    public void initDefaults() {
        String[] defaultTexts = mContext.getResources().getStringArray(R.array.default_statuses);
        int index = 0;
        for (String defaultText : defaultTexts) {
            // With three default strings, the rows get indexes 0, 1 and 2, matching their
            // positions in the array.
            mStatusDao.insert(new Status(null, defaultText, index));
            index++;
        }
    }

    public boolean hasStatus(String status) {
        return mStatusDao.queryBuilder().where(StatusDao.Properties.Text.eq(status)).buildCount().count() != 0;
    }

    public void addNew(String status) {
        mStatusDao.insert(new Status(null, status, -1));
    }

    public void delete(Status status) {
        mStatusDao.delete(status);
    }

    public List<Status> loadStatuses() {
        return mStatusDao.loadAll();
    }

    public void updateLanguageText() {
        List<Status> statuses = mStatusDao.queryBuilder().where(StatusDao.Properties.LocaleResId.notEq(-1)).list();
        String[] defaultTexts = mContext.getResources().getStringArray(R.array.default_statuses);
        for (Status status : statuses) {
            // This repeats the query's filter. Each remaining index picks the text at the same
            // position in the current array, so index 1 takes its second element.
            if (status.getLocaleResId() != -1) {
                status.setText(defaultTexts[status.getLocaleResId()]);
                mStatusDao.update(status);
            }
        }
    }

    public boolean noStatuses() {
        return mStatusDao.queryBuilder().buildCount().count() == 0;
    }
}
