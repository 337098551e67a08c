/*
 * Contract for resolving a string id from a filter row within a given session.
 */
package com.company.core.dao;

import com.company.core.data.SessionFactory;
import com.company.product.row.Row;

public interface IdDao {

    String get(Row filterRow, SessionFactory<?, ?> sessionFactory);

}
