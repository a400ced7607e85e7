/*
 * Persists GroupRole as an integer column. Saving uses getValue(), and loading walks the enum
 * constants until one has that number. A null value is kept as null in each direction.
 */
package com.brivirio.messenger.common.db.converter;

import com.brivirio.messenger.common.db.GroupRole;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.converter.PropertyConverter;

public class GroupRoleConverter implements PropertyConverter<GroupRole, Integer> {
    @Override
    public GroupRole convertToEntityProperty(Integer databaseValue) {
        if (databaseValue == null) {
            return null;
        }
        // The first role in declaration order with an equal number is returned. Altering a role's
        // number orphans existing rows.
        for (GroupRole type : GroupRole.values()) {
            if (type.getValue() == databaseValue) {
                return type;
            }
        }
        // An unmatched number raises DaoException, keeping a null result reserved for a null
        // column.
        throw new DaoException("Can't convert GroupRole from database value: " + databaseValue.toString());
    }

    @Override
    public Integer convertToDatabaseValue(GroupRole entityProperty) {
        if (entityProperty == null) {
            return null;
        }
        return entityProperty.getValue();
    }
}
