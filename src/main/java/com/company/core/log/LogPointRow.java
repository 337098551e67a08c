/*
 * Renders a PointRow as its id alone; a single value gets no separator.
 */
package com.company.core.log;

import com.company.core.dao.model.PointRow;

import org.springframework.stereotype.Component;

@Component
public class LogPointRow extends Log<PointRow> {

    @Override
    public String toString(PointRow pointRow) {
        return concat(pointRow.getId());
    }

}
