/*
 * Stores PollStatus by its constant name in a text column, unlike number-based mappings. Reading
 * compares the text against each constant's name(). Null maps to null in both directions.
 */
package com.brivirio.messenger.common.db.converter;

import com.brivirio.messenger.common.db.PollStatus;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.converter.PropertyConverter;

public class PollStatusConverter implements PropertyConverter<PollStatus, String> {
    @Override
    public PollStatus convertToEntityProperty(String databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        for (PollStatus status : PollStatus.values()) {
            // Matching is case-sensitive and exact, so "open" would not match a constant named
            // OPEN. Renaming a constant breaks rows already stored under the old name.
            if (status.name().equals(databaseValue)) {
                return status;
            }
        }
        // Text that names no constant fails the load here instead of becoming null.
        throw new DaoException("Can't convert PollStatus from database value: " + databaseValue.toString());
    }

    @Override
    public String convertToDatabaseValue(PollStatus entityProperty) {
        if (entityProperty == null) {
            return null;
        }
        return entityProperty.name();
    }
}
