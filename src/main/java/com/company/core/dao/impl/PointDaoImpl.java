package com.company.core.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.PointDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class PointDaoImpl extends AbstractDao<PointRow> implements PointDao {

	private static final String PATH_SCRIPT_FOLDER = "com/company/core/script/point/%s";

	public PointDaoImpl() {
		super(PATH_SCRIPT_FOLDER);
	}

	@Override
	public PointRow getLastPoint(String objectId) {
		PointRow pointFilter = new PointRow();
		pointFilter.setObjectId(objectId);
		pointFilter.setStatus(1);
		return getRows(pointFilter).stream()
				.max(Comparator.comparing(PointRow::getCreated))
				.orElse(null);
	}

	@Override
	public List<PointRow> getAllParent(String pointId) {
		List<PointRow> chain = new ArrayList<>();

		PointRow pointFilter = new PointRow();
		pointFilter.setId(pointId);
		PointRow point = get(pointFilter);
		if (Objects.isNull(point)) {
			return chain;
		}

		// all points of the object, to walk the parent links without a query per point
		PointRow objectFilter = new PointRow();
		objectFilter.setObjectId(point.getObjectId());
		Map<String, PointRow> points = getRows(objectFilter).stream()
				.collect(Collectors.toMap(PointRow::getId, Function.identity()));

		while (Objects.nonNull(point) && !chain.contains(point)) {
			chain.add(point);
			if (Objects.equals(point.getType(), BackupType.FULL) || StringUtils.isEmpty(point.getParentId())) {
				break;
			}
			point = points.get(point.getParentId());
		}

		return chain;
	}

}
