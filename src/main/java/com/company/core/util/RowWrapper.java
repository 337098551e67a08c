/*
 * Gives the item of AbstractWrapper row-named accessors that delegate to getItem and setItem.
 */
package com.company.core.util;

import com.company.product.row.Row;

public class RowWrapper<I extends Row> extends AbstractWrapper<I> {


    public I getRow() {
        return getItem();

    }

    public void setRow(I row) {
        setItem(row);
    }
}
