package com.company.core.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.ObjectDao;
import com.company.core.dao.model.ObjectRow;

import org.springframework.stereotype.Component;

@Component
public class ObjectDaoImpl extends AbstractDao<ObjectRow> implements ObjectDao {

	private static final String PATH_SCRIPT_FOLDER = "com/company/core/script/object/%s";

	public ObjectDaoImpl() {
		super(PATH_SCRIPT_FOLDER);
	}

}
