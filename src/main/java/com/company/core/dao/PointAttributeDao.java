/*
 * Adds fetching every attribute row of one point by passing a new row with the point id set to
 * getRows with empty criteria.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointAttributeRow;

import java.util.List;

public interface PointAttributeDao extends Dao<PointAttributeRow> {

    default List<PointAttributeRow> getAll(String pointId) {
        PointAttributeRow pointAttributeRow = new PointAttributeRow();
        pointAttributeRow.setPointId(pointId);
        return getRows(pointAttributeRow);
    }

}
