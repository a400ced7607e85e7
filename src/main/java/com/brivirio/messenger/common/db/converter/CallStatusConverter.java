/*
 * Converts CallStatus for greenDAO between the enum and an integer column. It writes getValue()
 * and reads the value back by scanning every constant for the matching number, with null kept as
 * null.
 */
package com.brivirio.messenger.common.db.converter;

import com.brivirio.messenger.common.db.CallStatus;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.converter.PropertyConverter;

public class CallStatusConverter implements PropertyConverter<CallStatus, Integer> {
    @Override
    public CallStatus convertToEntityProperty(Integer databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // If two statuses shared a number, this loop would return the earlier-declared one. Stored
        // numbers depend on getValue(), not on constant names or order.
        for (CallStatus status : CallStatus.values()) {
            if (status.getValue() == databaseValue) {
                return status;
            }
        }
        // Reached only when nothing matched; it signals corrupt or unknown data instead of
        // returning null.
        throw new DaoException("Can't convert CallStatus from database value: " + databaseValue.toString());
    }

    @Override
    public Integer convertToDatabaseValue(CallStatus entityProperty) {
        if (entityProperty == null) {
            return null;
        }
        return entityProperty.getValue();
    }
}
