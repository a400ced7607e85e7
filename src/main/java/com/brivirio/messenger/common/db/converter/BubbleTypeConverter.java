/*
 * Stores BubbleType as the integer from getValue() and restores it by matching that integer
 * against every constant. A null property and a null column map to each other.
 */
package com.brivirio.messenger.common.db.converter;

import com.brivirio.messenger.common.db.BubbleType;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.converter.PropertyConverter;

public class BubbleTypeConverter implements PropertyConverter<BubbleType, Integer> {
    @Override
    public BubbleType convertToEntityProperty(Integer databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // Linear search over values(); the first constant whose number equals the stored one wins.
        // Renumbering a constant breaks previously saved rows.
        for (BubbleType type : BubbleType.values()) {
            if (type.getValue() == databaseValue) {
                return type;
            }
        }
        // A number no constant carries fails the load with a DaoException rather than yielding
        // null.
        throw new DaoException("Can't convert BubbleType from database value: " + databaseValue.toString());
    }

    @Override
    public Integer convertToDatabaseValue(BubbleType entityProperty) {
        if (entityProperty == null) {
            return null;
        }
        return entityProperty.getValue();
    }
}
