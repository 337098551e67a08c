/*
 * Adds lookup of one ObjectRow by id, using a new filter row with the id set. A match on more than
 * one row makes get throw.
 */
package com.company.core.dao;

import com.company.core.dao.model.ObjectRow;

public interface ObjectDao extends Dao<ObjectRow> {

    default ObjectRow get(String id) {
        ObjectRow objectFilter = new ObjectRow();
        objectFilter.setId(id);
        return get(objectFilter);
    }

}
