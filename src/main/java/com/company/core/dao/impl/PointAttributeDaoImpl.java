/*
 * Spring component that gives PointAttributeRow the generic AbstractDao operations and adds no
 * queries of its own.
 */
package com.company.core.dao.impl;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.PointAttributeDao;
import com.company.core.dao.model.PointAttributeRow;

import org.springframework.stereotype.Component;

@Component
public class PointAttributeDaoImpl extends AbstractDao<PointAttributeRow> implements PointAttributeDao {

	public PointAttributeDaoImpl() {
		super(null);
	}

}
