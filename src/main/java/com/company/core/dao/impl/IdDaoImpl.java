package com.company.core.dao.impl;

import com.company.core.dao.IdDao;
import com.company.core.data.SessionFactory;
import com.company.product.row.Row;

import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

/**
 * Ids of 12 characters: 10 base-36 characters, time ordered and never repeated within the process
 * (1000 slots per millisecond), then the row's 2-character id suffix, e.g. "hoyk8nw7a0RP".
 * The blob folders split them in 2-character parts (see BlobCleanup, FileUtils.getPath).
 */
@Component
public class IdDaoImpl implements IdDao {

	private static final AtomicLong LAST = new AtomicLong();

	@Override
	public String get(Row filterRow, SessionFactory<?, ?> sessionFactory) {
		long now = System.currentTimeMillis() * 1000L;
		long value = LAST.updateAndGet(last -> Math.max(last + 1, now));
		return Long.toString(value, 36) + filterRow.getIdSuffix();
	}

}
