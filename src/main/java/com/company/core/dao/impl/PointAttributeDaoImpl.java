package com.company.core.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.PointAttributeDao;
import com.company.core.dao.model.PointAttributeRow;

import org.springframework.stereotype.Component;

@Component
public class PointAttributeDaoImpl extends AbstractDao<PointAttributeRow> implements PointAttributeDao {

	private static final String PATH_SCRIPT_FOLDER = "com/company/core/script/point_attribute/%s";

	public PointAttributeDaoImpl() {
		super(PATH_SCRIPT_FOLDER);
	}

}
