/*
 * Implements the point lookups on top of AbstractDao's filter-based get and getRows: the newest
 * valid point of an object, and the chain from a point up through its parent ids.
 */
package com.company.core.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointRow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;

@Component
public class PointDaoImpl extends AbstractDao<PointRow> implements PointDao {

	public PointDaoImpl() {
		super(null);
	}

	@Override
	public PointRow getLastPoint(String objectId) {
		PointRow pointFilter = new PointRow();
		pointFilter.setObjectId(objectId);
		// Status 1 is the filter for valid points; among the matches the one with the latest
		// created time wins, and there is null when none match.
		pointFilter.setStatus(1);
		return getRows(pointFilter).stream()
				.max(Comparator.comparing(PointRow::getCreated))
				.orElse(null);
	}

	@Override
	public List<PointRow> getAllParent(String pointId) {
		List<PointRow> chain = new ArrayList<>();
		String id = pointId;
		// Walks parent ids until a point has no parent or an id has no row; the list starts with
		// the given point and is empty when that point does not exist.
		do {
			PointRow pointFilter = new PointRow();
			pointFilter.setId(id);
			PointRow point = get(pointFilter);
			if (Objects.isNull(point)) {
				break;
			}
			chain.add(point);
			id = point.getParentId();
		} while (Objects.nonNull(id));
		return chain;
	}

}
