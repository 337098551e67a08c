/*
 * Spring component that gives ObjectRow the generic AbstractDao operations, adding nothing of its
 * own.
 */
package com.company.core.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.ObjectDao;
import com.company.core.dao.model.ObjectRow;

import org.springframework.stereotype.Component;

@Component
public class ObjectDaoImpl extends AbstractDao<ObjectRow> implements ObjectDao {

	public ObjectDaoImpl() {
		super(null);
	}

}
