/*
 * Maps AttachmentType to and from an integer column for greenDAO. Writing stores each constant's
 * getValue() number, and reading scans the constants for that number. Null passes through
 * unchanged both ways.
 */
package com.brivirio.messenger.common.db.converter;

import com.brivirio.messenger.common.db.AttachmentType;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.converter.PropertyConverter;

public class AttachmentTypeConverter implements PropertyConverter<AttachmentType, Integer> {
    @Override
    public AttachmentType convertToEntityProperty(Integer databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // Scans in declaration order, so if two constants shared a number the first would win.
        // Changing a constant's number leaves rows already stored unreadable.
        for (AttachmentType type : AttachmentType.values()) {
            if (type.getValue() == databaseValue) {
                return type;
            }
        }
        // Thrown instead of returning null, so an unknown stored number is never silently mistaken
        // for an empty column.
        throw new DaoException("Can't convert AttachmentType from database value: " + databaseValue.toString());
    }

    @Override
    public Integer convertToDatabaseValue(AttachmentType entityProperty) {
        if (entityProperty == null) {
            return null;
        }
        return entityProperty.getValue();
    }
}
