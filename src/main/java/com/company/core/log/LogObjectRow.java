/*
 * Renders an ObjectRow as "id => name => type" through the shared concat of Log.
 */
package com.company.core.log;

import com.company.core.dao.model.ObjectRow;

import org.springframework.stereotype.Component;

@Component
public class LogObjectRow extends Log<ObjectRow> {

    @Override
    public String toString(ObjectRow objectRow) {
        return concat(objectRow.getId(), objectRow.getName(), objectRow.getType());
    }

}
