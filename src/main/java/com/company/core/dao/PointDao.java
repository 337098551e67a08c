package com.company.core.dao;

import com.company.core.dao.model.PointRow;

import java.util.List;
import java.util.stream.Collectors;

public interface PointDao extends Dao<PointRow> {

    /**
     * @param directorId the point id known by the director
     */
    default PointRow get(String directorId) {
        PointRow pointFilter = new PointRow();
        pointFilter.setDirectorId(directorId);
        return get(pointFilter);
    }

    /**
     * @return the newest valid point of the object, null if there is none
     */
    PointRow getLastPoint(String objectId);

    /**
     * @return the point and its parents back to the full one (newest first)
     */
    List<PointRow> getAllParent(String pointId);

    default List<String> getAllParentIds(String pointId) {
        return getAllParent(pointId).stream().map(PointRow::getId).collect(Collectors.toList());
    }

}
