/*
 * Lets greenDAO keep MessageStatus in an integer column by writing getValue() and reading back
 * through a scan of the enum constants for that number. Null columns and null properties convert
 * to each other.
 */
package com.brivirio.messenger.common.db.converter;

import com.brivirio.messenger.common.db.MessageStatus;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.converter.PropertyConverter;

public class MessageStatusConverter implements PropertyConverter<MessageStatus, Integer> {
    @Override
    public MessageStatus convertToEntityProperty(Integer databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // Linear match in declaration order; duplicates resolve to the first constant. Changing a
        // status's number makes already saved messages fail to load.
        for (MessageStatus status : MessageStatus.values()) {
            if (status.getValue() == databaseValue) {
                return status;
            }
        }
        // An unknown number aborts the read with DaoException instead of returning null.
        throw new DaoException("Can't convert MessageStatus from database value: " + databaseValue.toString());
    }

    @Override
    public Integer convertToDatabaseValue(MessageStatus entityProperty) {
        if (entityProperty == null) {
            return null;
        }
        return entityProperty.getValue();
    }
}
