package com.company.product.dao.data;

import com.company.product.data.Ordering;
import lombok.Getter;

/**
 * Immutable criteria of a DAO query, see {@code RowUtils#createSelect(Row, DaoCriteria)}.
 * A {@code null} column mask means the default of the query (e.g. all columns out, filter by columns having value,
 * order by primary columns); {@code null} limit and offset are not applied.
 */
@Getter
public final class DaoCriteria {

    private final boolean[] outColumns;
    private final boolean[] filterColumns;
    private final boolean[] modifyColumns;
    private final boolean[] orderColumns;
    private final int[] orderIndexes;
    private final Ordering order;
    private final String tableName;
    private final Long limit;
    private final Long offset;

    private DaoCriteria(Builder builder) {
        this.outColumns = builder.outColumns;
        this.filterColumns = builder.filterColumns;
        this.modifyColumns = builder.modifyColumns;
        this.orderColumns = builder.orderColumns;
        this.orderIndexes = builder.orderIndexes;
        this.order = builder.order;
        this.tableName = builder.tableName;
        this.limit = builder.limit;
        this.offset = builder.offset;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Grouping is never set: always {@code null}. */
    public boolean[] getGroupColumns() {
        return null;
    }

    /** Max columns are never set: always {@code null}. */
    public boolean[] getMaxColumns() {
        return null;
    }

    /** Count columns are never set: always {@code null}. */
    public boolean[] getCountColumns() {
        return null;
    }

    /**
     * Mutable builder; every {@link #build()} takes a snapshot, so one builder can page through rows by moving
     * its offset between builds.
     */
    public static final class Builder {

        private boolean[] outColumns;
        private boolean[] filterColumns;
        private boolean[] modifyColumns;
        private boolean[] orderColumns;
        private int[] orderIndexes;
        private Ordering order;
        private String tableName;
        @Getter
        private Long limit;
        @Getter
        private Long offset;

        private Builder() {
        }

        public Builder setOutColumns(boolean[] outColumns) {
            this.outColumns = outColumns;
            return this;
        }

        public Builder setFilterColumns(boolean[] filterColumns) {
            this.filterColumns = filterColumns;
            return this;
        }

        public Builder setModifyColumns(boolean[] modifyColumns) {
            this.modifyColumns = modifyColumns;
            return this;
        }

        /** Order by the columns marked {@code true}, in column order. */
        public Builder setOrderColumns(boolean[] orderColumns) {
            this.orderColumns = orderColumns;
            return this;
        }

        /** Order by the columns of these indexes, in the given order (takes precedence over the column mask). */
        public Builder setOrderColumns(int[] orderIndexes) {
            this.orderIndexes = orderIndexes;
            return this;
        }

        public Builder setOrder(Ordering order) {
            this.order = order;
            return this;
        }

        public Builder setTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public Builder setLimit(long limit) {
            this.limit = limit;
            return this;
        }

        public Builder setOffset(long offset) {
            this.offset = offset;
            return this;
        }

        public DaoCriteria build() {
            return new DaoCriteria(this);
        }
    }
}
