/*
 * Pairs a row with the files that belong to it, each tagged by a blob prefix; the list is kept as
 * the same reference that was passed in.
 */
package com.company.core.util;

import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class CopyHolder {

    private Row row;
    private List<Pair<File, BlobPrefix>> files;

    public CopyHolder(Row row) {
        // Collections.emptyList() is immutable, so callers must not add to getFiles() on a holder
        // built this way.
        this(row, Collections.emptyList());
    }

    public CopyHolder(Row row, List<Pair<File, BlobPrefix>> files) {
        this.row = row;
        this.files = files;
    }

    public Row getRow() {
        return row;
    }

    public List<Pair<File, BlobPrefix>> getFiles() {
        return files;
    }
}
