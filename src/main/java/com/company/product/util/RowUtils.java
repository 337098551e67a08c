package com.company.product.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.IdDao;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.fasterxml.jackson.annotation.JsonValue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

/**
 * Util class for build SQL queries based on {@link Row} fields;
 * create instances, supplier for search.
 *
 */
public final class RowUtils {

    /**
     * Algorithm for generating checksum.
     */
    private static final String CHECKSUM_ALGORITHM = "MD5";

    /**
     * Container for stores empty instances of {@link Row} by his class.
     */
    private static final ConcurrentMap<Class<? extends Row>, Row> EMPTY_INSTANCES = new ConcurrentHashMap<>();

    /**
     * Default constructor.
     */
    private RowUtils() {
    }

    /**
     * Build columns {@link boolean[]} based on array of integers.
     *
     * @param clazz   class;
     * @param indexes indexes;
     * @return columns.
     */
    public static boolean[] buildColumns(Class<? extends Row> clazz, int... indexes) {
        Row row = getOrCreateInstance(clazz);
        return buildColumns(row, indexes);
    }

    /**
     * Get existing or create new instance of {@link Row} and add it to
     * {@link RowUtils#EMPTY_INSTANCES}.
     *
     * @param clazz class;
     * @return existing or new instance of {@link Row}.
     */
    private static Row getOrCreateInstance(Class<? extends Row> clazz) {
        // The cached instance is shared by every caller, so it must not be changed. If two threads
        // race, both create an instance and putIfAbsent keeps the first. Each caller still returns
        // the one it built, which is equivalent.
        Row row = EMPTY_INSTANCES.get(clazz);
        if (Objects.isNull(row)) {
            row = ReflectionUtils.createInstance(clazz);
            EMPTY_INSTANCES.putIfAbsent(clazz, row);
        }
        return row;
    }

    /**
     * Build columns.
     *
     * @param row      row;
     * @param outIndex indexes;
     * @return columns.
     */
    public static boolean[] buildColumns(Row row, int... outIndex) {
        // Duplicate indexes still count toward this length check, so {0, 0, 0} is rejected for a
        // two-column row even though it names only one column.
        if (outIndex.length > row.getColumnCount()) {
            throw CommonException.build("Column indexes is out of range");
        }
        // An empty index array passes this check, because the max of an empty IntSummaryStatistics
        // is Integer.MIN_VALUE, and the result is then all false. Negative indexes are not checked
        // here and fail below with ArrayIndexOutOfBoundsException.
        if (Arrays.stream(outIndex).summaryStatistics().getMax() >= row.getColumnCount()) {
            throw CommonException.build("Index is out of range");
        }

        boolean[] outColumns = new boolean[row.getColumnCount()];
        for (int index : outIndex) {
            outColumns[index] = true;
        }
        return outColumns;
    }

    /**
     * Build columns with condition {@link Row#hasValue(int)}.
     *
     * @param row      row;
     * @param outIndex indexes;
     * @return columns.
     */
    public static boolean[] buildColumnsHavingValue(Row row, int... outIndex) {
        boolean[] outColumns = buildColumns(row, outIndex);
        for (int index : outIndex) {
            // Only the listed indexes are narrowed to the columns holding a value. All other
            // entries stay false.
            outColumns[index] = row.hasValue(index);
        }
        return outColumns;
    }

    /**
     * Create SQL query "SELECT .. FROM .. WHERE ..", with parameters {@code ':'}.
     *
     * @param clazz class;
     * @return SQL query.
     */
    public static String createSelect(Class<? extends Row> clazz) {
        return createSelect(getOrCreateInstance(clazz));
    }

    /**
     * Create SQL query "SELECT .. FROM .. WHERE ..", with parameters {@code ':'}.
     *
     * @param row row;
     * @return SQL query.
     */
    public static String createSelect(Row row) {
        boolean[] outColumns = ArrayUtils.primitiveBoolean(row.getColumnCount(), true);
        return createSelect(row, outColumns);
    }

    /**
     * Create SQL query "SELECT .. FROM .. WHERE .. GROUP BY .. ORDER BY .. LIMIT .. OFFSET .. ;"
     * with parameters {@code ':'}.
     *
     * @param row             row;
     * @param criteriaBuilder builder of criteria;
     * @return SQL query with parameters.
     */
    public static String createSelect(Row row, DaoCriteria.Builder criteriaBuilder) {
        return createSelect(row, criteriaBuilder.build());
    }

    /**
     * Create SQL query "SELECT .. FROM .. WHERE .. GROUP BY .. ORDER BY .. LIMIT .. OFFSET .. ;"
     * with parameters {@code ':'}.
     *
     * @param row      row;
     * @param criteria criteria for where;
     * @return SQL query with parameters.
     */
    public static String createSelect(Row row, DaoCriteria criteria) {
        boolean[] outColumns = criteria.getOutColumns();
        if (Objects.isNull(outColumns)) {
            outColumns = ArrayUtils.primitiveBoolean(row.getColumnCount(), true);
        }

        String tableName = criteria.getTableName();
        if (StringUtils.isEmpty(tableName)) {
            tableName = row.getTableName();
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        // MAX takes precedence over COUNT when both are set in the criteria.
        if (Objects.nonNull(criteria.getMaxColumns())) {
            sb.append(buildMaxColumns(row, criteria.getMaxColumns(), outColumns)).append(" ");
        } else if (Objects.nonNull(criteria.getCountColumns())) {
            sb.append(buildCountColumns(row, criteria.getCountColumns(), outColumns)).append(" ");
        } else {
            sb.append(buildColumns(row, outColumns)).append(" ");
        }
        sb.append("FROM ").append(StringUtils.wrapDoubleQuotes(tableName));

        // When no filter is given, the WHERE clause is built from the columns that have a value,
        // so an unfilled row selects the whole table.
        boolean[] filterColumns = criteria.getFilterColumns();
        if (Objects.isNull(filterColumns)) {
            filterColumns = new boolean[row.getColumnCount()];
            for (int i = 0; i < filterColumns.length; i++) {
                filterColumns[i] = row.hasValue(i);
            }
        }
        if (BooleanUtils.containsTrue(filterColumns)) {
            String filter = buildColumns(row, filterColumns, ":", " AND ", true);
            sb.append(" WHERE ").append(filter);
        }

        boolean[] groupColumns = criteria.getGroupColumns();
        if (BooleanUtils.containsTrue(groupColumns)) {
            sb.append(" GROUP BY ").append(buildColumns(row, groupColumns));
        }

        int[] orderIndexes = criteria.getOrderIndexes();
        // Explicit order indexes override orderColumns and keep the caller's order. Boolean
        // columns are always listed in column-index order. Either way, ORDER BY appears only when
        // a direction is set, and that one direction applies to all columns.
        if (Objects.nonNull(orderIndexes) && orderIndexes.length > 0) {
            if (Objects.nonNull(criteria.getOrder())) {
                sb.append(" ORDER BY ").append(buildOrderColumns(row, orderIndexes)).append(" ").append(criteria.getOrder().name());
            }
        } else {
            boolean[] orderColumns = criteria.getOrderColumns();
            if (Objects.isNull(orderColumns)) {
                // With no order given, the primary key columns become the default sort.
                orderColumns = buildColumns(row, row.getPrimaryIndexes());
            }
            if (BooleanUtils.containsTrue(orderColumns) && Objects.nonNull(criteria.getOrder())) {
                sb.append(" ORDER BY ").append(buildColumns(row, orderColumns)).append(" ").append(criteria.getOrder().name());
            }
        }

        // Limit and offset are appended as numbers, not as bind parameters.
        if (Objects.nonNull(criteria.getLimit())) {
            sb.append(" LIMIT ").append(criteria.getLimit());
        }
        if (Objects.nonNull(criteria.getOffset())) {
            sb.append(" OFFSET ").append(criteria.getOffset());
        }
        sb.append(";");
        return sb.toString();
    }

    /**
     * Create SQL query "SELECT .. FROM .. WHERE ::, has condition in {@link Row#hasValue(int)}".
     *
     * @param row        row;
     * @param outColumns boolean array with {@link Row#getColumnCount()} columns,
     *                   of which {@code true} columns will be generated;
     * @return SQL query.
     */
    public static String createSelect(Row row, boolean[] outColumns) {
        boolean[] filterColumns = new boolean[row.getColumnCount()];
        for (int i = 0; i < filterColumns.length; i++) {
            filterColumns[i] = row.hasValue(i);
        }

        return createSelect(row, DaoCriteria.newBuilder()
                .setOutColumns(outColumns)
                .setFilterColumns(filterColumns)
                .setOrderColumns(ArrayUtils.primitiveBoolean(row.getColumnCount())));
    }

    /**
     * Create SQL query "SELECT .. FROM .. WHERE ::, has condition in {@link Row#hasValue(int)}".
     *
     * @param row           row;
     * @param filterColumns boolean array with {@link Row#getColumnCount()} columns,
     *                      of which {@code true} columns will be generated;
     * @return SQL query.
     */
    public static String createSelectFilter(Row row, boolean[] filterColumns) {
        boolean[] outColumns = ArrayUtils.primitiveBoolean(row.getColumnCount(), true);
        // Without at least one true filter column, no WHERE clause would be added and the query
        // would return every row.
        if (!BooleanUtils.containsTrue(filterColumns)) {
            throw CommonException.build("Filter columns must have at least one true index");
        }
        return createSelect(row, DaoCriteria.newBuilder()
                .setOutColumns(outColumns)
                .setFilterColumns(filterColumns)
                .setOrderColumns(ArrayUtils.primitiveBoolean(row.getColumnCount())));
    }

    /**
     * Create SQL query "SELECT .. FROM .. WHERE ..", with parameters {@code ':'}.
     *
     * @param clazz        class;
     * @param outColumns   boolean array with {@link Row#getColumnCount()} columns,
     *                     of which {@code true} columns will be generated;
     * @param filterColums boolean array with {@link Row#getColumnCount()} columns,
     *                     of which {@code true} columns will be generated;
     * @return SQL query.
     */
    public static String createSelect(Class<? extends Row> clazz, boolean[] outColumns, boolean[] filterColums) {
        return createSelect(getOrCreateInstance(clazz), outColumns, filterColums);
    }

    /**
     * Create SQL query "SELECT .. FROM .. WHERE ..", with parameters {@code ':'}.
     *
     * @param row          row;
     * @param outColumns   boolean array with {@link Row#getColumnCount()} columns,
     *                     of which {@code true} columns will be generated;
     * @param filterColums boolean array with {@link Row#getColumnCount()} columns,
     *                     of which {@code true} columns will be generated;
     * @return SQL query.
     */
    public static String createSelect(Row row, boolean[] outColumns, boolean[] filterColums) {
        return createSelect(row, row.getTableName(), outColumns, filterColums);
    }

    /**
     * Create SQL query "SELECT .. FROM .. WHERE ..", with parameters {@code ':'}.
     *
     * @param row          row;
     * @param tableName    table name;
     * @param outColumns   boolean array with {@link Row#getColumnCount()}  columns,
     *                     of which {@code true} columns will be generated;
     * @param filterColums boolean array with {@link Row#getColumnCount()} columns,
     *                     of which {@code true} columns will be generated;
     * @return SQL query.
     */
    public static String createSelect(Row row, String tableName, boolean[] outColumns, boolean[] filterColums) {
        if (!Objects.equals(row.getColumnCount(), outColumns.length)) {
            throw CommonException.build("Size out columns is out of range");
        }
        if (!Objects.equals(row.getColumnCount(), filterColums.length)) {
            throw CommonException.build("Size filter columns is out of range");
        }

        return createSelect(row, DaoCriteria.newBuilder()
                .setTableName(tableName)
                .setOutColumns(outColumns)
                .setFilterColumns(filterColums)
                .setOrderColumns(ArrayUtils.primitiveBoolean(row.getColumnCount())));
    }

    /**
     * Create SQL query "UPDATE ... SET ... WHERE ...", with parameters {@code ':'}.
     *
     * @param row           row;
     * @param modifyColumns columns for modify;
     * @return SQL query.
     */
    public static String createUpdate(Row row, boolean[] modifyColumns) {
        // Every column is used as a filter, so the statement matches only a row equal to this one
        // on all columns.
        boolean[] filterColumns = ArrayUtils.primitiveBoolean(row.getColumnCount(), true);
        return createUpdate(row, modifyColumns, filterColumns);
    }

    /**
     * Create SQL query "UPDATE ... SET ... WHERE ...", with parameters {@code ':'}.
     *
     * @param row           row;
     * @param modifyColumns columns for modify;
     * @param filterColums  columns for filter;
     * @return SQL query.
     */
    public static String createUpdate(Row row, boolean[] modifyColumns, boolean[] filterColums) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ")
                .append(StringUtils.wrapDoubleQuotes(row.getTableName()))
                .append(" ");
        String modify = buildColumns(row, modifyColumns, ":", ", ", true);
        sb.append("SET ")
                .append(modify)
                .append(" ");
        String filter = buildColumns(row, filterColums, ":", " AND ", true);
        sb.append("WHERE ").append(filter);
        return sb.toString();
    }

    /**
     * Create SQL query "DELETE FROM ... WHERE ...", with parameters {@code ':'}.
     *
     * @param clazz        class;
     * @param filterColums columns for filter;
     * @return SQL query.
     */
    public static String createDelete(Class<? extends Row> clazz, boolean[] filterColums) {
        return createDelete(getOrCreateInstance(clazz), filterColums);
    }

    /**
     * Create SQL query "DELETE FROM ... WHERE ...", with parameters {@code ':'}.
     *
     * @param row          row;
     * @param filterColums columns for filter;
     * @return SQL query.
     */
    public static String createDelete(Row row, boolean[] filterColums) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM ")
                .append(StringUtils.wrapDoubleQuotes(row.getTableName()))
                .append(" ");
        String filter = buildColumns(row, filterColums, ":", " AND ", true);
        sb.append("WHERE ").append(filter);
        return sb.toString();
    }

    /**
     * Build list of columns delimited by {@code ', '}.
     *
     * @param row     row;
     * @param columns columns;
     * @return list of columns.
     */
    private static String buildColumns(Row row, boolean[] columns) {
        return buildColumns(row, columns, "", ", ");
    }

    /**
     * Build list of ORDER columns delimited by {@code ', '}.
     *
     * @param row     row;
     * @param indexes indexes;
     * @return columns.
     */
    private static String buildOrderColumns(Row row, int[] indexes) {
        List<String> lst = new ArrayList<>();
        for (int index : indexes) {
            lst.add(StringUtils.wrapDoubleQuotes(row.getColumnName(index)));
        }
        return String.join(", ", lst);
    }

    /**
     * Build list of COUNT and added columns from {@code outColumns}, according to selected.
     *
     * @param row        row;
     * @param columns    columns;
     * @param outColumns outColumns;
     * @return parameters string.
     */
    private static String buildCountColumns(Row row, boolean[] columns, boolean[] outColumns) {
        String str = buildColumns(row, columns, "COUNT", ", ");
        // Plain columns are added after the aggregate only when this search on false holds for
        // outColumns.
        if (ArrayUtils.search(outColumns, false)) {
            str += ", " + buildColumns(row, outColumns);
        }
        return str;
    }

    /**
     * Build list of MAX and added columns from {@code outColumns}, according to selected.
     *
     * @param row        row;
     * @param columns    columns;
     * @param outColumns outColumns;
     * @return parameters string.
     */
    private static String buildMaxColumns(Row row, boolean[] columns, boolean[] outColumns) {
        String str = buildColumns(row, columns, "MAX", ", ");
        if (ArrayUtils.search(outColumns, false)) {
            str += ", " + buildColumns(row, outColumns);
        }
        return str;
    }

    /**
     * Build list of columns delimited by {@code ', '} or {@code delimiter}.
     *
     * @param row       row;
     * @param columns   columns;
     * @param prefix    prefix to translate columns into a MAX or COUNT;
     * @param delimiter delimiter;
     * @return list of columns.
     */
    private static String buildColumns(Row row, boolean[] columns, String prefix, String delimiter) {
        return buildColumns(row, columns, prefix, delimiter, false);
    }

    /**
     * Build string with parameters.
     *
     * @param row           row;
     * @param columns       columns;
     * @param prefix        prefix to translate columns into a MAX or COUNT;
     * @param delimiter     delimiter;
     * @param sqlParameters flag that an sql query with parameters will be generated;
     * @return parameters string.
     */
    private static String buildColumns(Row row, boolean[] columns, String prefix, String delimiter,
            boolean sqlParameters) {
        List<String> tmp = new ArrayList<>();
        for (int i = 0; i < row.getColumnCount(); i++) {
            // A null columns array means every column with a value, which is how callers ask for a
            // filter built from the filled fields. A non-null array must hold at least
            // getColumnCount() entries.
            if (Objects.isNull(columns) && row.hasValue(i)
                    || Objects.nonNull(columns) && columns[i]) {
                if (sqlParameters) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(StringUtils.wrapDoubleQuotes(row.getColumnName(i)));
                    // The branch order decides the SQL: a Condition gives NOT IN, a Collection
                    // gives IN, and the two sentinels are compared by identity with ==, so only
                    // the Row constants themselves give IS NOT NULL or IS NULL. Anything else
                    // binds with = :name.
                    if (row.getColumnValue(i) instanceof Condition) {
                        sb.append(" NOT IN ")
                                .append(StringUtils.wrapRoundBrackets(prefix + row.getColumnName(i)));
                    } else if (row.getColumnValue(i) instanceof Collection) {
                        sb.append(" IN ")
                                .append(StringUtils.wrapRoundBrackets(prefix + row.getColumnName(i)));
                    } else if (row.getColumnValue(i) == Row.NOT_NULL_VALUE) {
                        sb.append(" IS NOT NULL");
                    } else if (row.getColumnValue(i) == Row.NULL_VALUE) {
                        sb.append(" IS NULL");
                    } else {
                        sb.append(" = ").append(prefix).append(row.getColumnName(i));
                    }
                    tmp.add(sb.toString());
                } else if (StringUtils.isEmpty(prefix)) {
                    tmp.add(StringUtils.wrapDoubleQuotes(row.getColumnName(i)));
                } else if (Objects.equals("MAX", prefix)) {
                    tmp.add(prefix + StringUtils.wrapRoundBrackets(StringUtils.wrapDoubleQuotes(row.getColumnName(i))));
                } else if (Objects.equals("COUNT", prefix)) {
                    // COUNT ignores the column name and emits COUNT(*) once for each true entry.
                    tmp.add(prefix + StringUtils.wrapRoundBrackets("*"));
                } else {
                    // With prefix ":" this yields a bare parameter such as ":id" for column id.
                    // The name is not quoted, so it matches the key that mapSqlParameters adds for
                    // that column.
                    tmp.add(prefix + row.getColumnName(i));
                }
            }
        }
        return String.join(delimiter, tmp);
    }

    /**
     * Generate SQL-expression "INSERT INTO ... VALUES ...", with parameterized values
     * for each column of the {@link Row}.
     *
     * @param clazz class;
     * @return sql expression.
     */
    public static String createInsert(Class<? extends Row> clazz) {
        Row row = getOrCreateInstance(clazz);
        return createInsert(row);
    }

    public static String createInsert(Row row) {
        return createInsert(row, row.getTableName());
    }

    /**
     * Generate SQL-expression "INSERT INTO ... VALUES ...", with parameterized values
     * for each column of the {@link Row}.
     *
     * @param row       row;
     * @param tableName table name;
     * @return sql expression.
     */
    public static String createInsert(Row row, String tableName) {
        boolean[] columns = ArrayUtils.primitiveBoolean(row.getColumnCount(), true);
        StringBuilder sb = new StringBuilder();
        String insertColumns = buildColumns(row, columns);
        sb.append("INSERT INTO ").append(StringUtils.wrapDoubleQuotes(tableName))
                .append(" (").append(insertColumns).append(") ");
        String mappingColumns = buildColumns(row, columns, ":", ", ");
        // Every column is inserted, and each value is a ":name" parameter that
        // mapSqlParameters(row, true) can fill.
        sb.append("VALUES (").append(mappingColumns).append(")");
        return sb.toString();
    }

    /**
     * Parse {@link ResultSet} into {@link Row}.
     *
     * @param rs  result set;
     * @param row row;
     * @param <T> type;
     * @return row with filled values.
     */
    public static <T extends Row> T fill(ResultSet rs, T row) {
        try {
            Map<Integer, Object> map = new HashMap<>();
            ResultSetMetaData md = rs.getMetaData();
            // JDBC column positions start at 1. Each name is mapped to the row's own column index.
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String columnName = md.getColumnName(i);
                int columnIndex = row.getColumnIndex(columnName);
                Object object;
                // JDBC primitive getters return 0 or false for SQL NULL, so the null handling
                // depends on the column type. BIGINT becomes null only when the column is nullable
                // and keeps 0 otherwise. BOOLEAN has no wasNull check, so NULL arrives as false.
                switch (row.getColumnType(columnIndex)) {
                    case TIMESTAMP:
                        object = rs.getTimestamp(i);
                        break;
                    case BIGINT:
                        object = rs.getLong(i);
                        if (rs.wasNull() && row.isNullable(columnIndex)) {
                            object = null;
                        }
                        break;
                    case BOOLEAN:
                        object = rs.getBoolean(i);
                        break;
                    case CHAR:
                    case SMALLINT:
                    case INTEGER:
                    case VARCHAR:
                        object = rs.getObject(i);
                        break;
                    default:
                        throw CommonException.unsupported(row.getColumnType(columnIndex));
                }
                // A null read is stored as Row.NULL_VALUE rather than null, so the map fill below
                // can tell a read NULL apart and set the column to null.
                map.put(columnIndex, Objects.isNull(object) ? Row.NULL_VALUE : object);
            }

            return fill(map, row);
        } catch (SQLException ex) {
            throw CommonException.build(ex, "Bad input data");
        }
    }

    /**
     * Transform map of {@code column index=column value} to {@link Row} entity.
     *
     * @param map map;
     * @param row row;
     * @param <T> type;
     * @return row with values.
     */
    public static <T extends Row> T fill(Map<Integer, Object> map, T row) {
        for (Map.Entry<Integer, ?> entry : map.entrySet()) {
            Object columnValue = entry.getValue();
            int columnIndex = entry.getKey();
            Class<?> clazz = row.getClass(columnIndex);
            // Enum columns are matched case-insensitively against the value returned by the
            // @JsonValue method of each constant. When nothing matches, the raw value is set
            // unchanged. A plain null value here throws NullPointerException, so callers pass
            // Row.NULL_VALUE instead.
            if (clazz.isEnum()) {
                Method[] methods = clazz.getMethods();
                for (Method method : methods) {
                    JsonValue annotation = method.getAnnotation(JsonValue.class);
                    if (!Objects.isNull(annotation)) {
                        for (Object constant : clazz.getEnumConstants()) {
                            Object id = ReflectionUtils.callMethod(method, constant);
                            if (id.toString().equalsIgnoreCase(columnValue.toString())) {
                                columnValue = constant;
                                break;
                            }
                        }
                    }
                }
            } else if (Objects.equals(clazz, MediaType.class) && !Objects.equals(columnValue, Row.NULL_VALUE)) {
                columnValue = MediaType.valueOf(columnValue.toString());
            }

            // This runs after the enum and MediaType conversions so that NULL_VALUE reaches them
            // untouched. A real null on a NOT NULL column becomes an empty string rather than
            // null.
            if (Objects.equals(columnValue, Row.NULL_VALUE)) {
                columnValue = null;
            } else if (row.isNotNull(columnIndex) && Objects.isNull(columnValue)) {
                columnValue = "";
            }
            row.setColumnValue(columnIndex, columnValue);
        }

        return row;
    }

    /**
     * Map values of {@link Row} entity to {@link MapSqlParameterSource} of spring jdbc template.
     *
     * @param row row;
     * @return parameter source.
     */
    public static MapSqlParameterSource mapSqlParameters(Row row) {
        return mapSqlParameters(row, false);
    }

    /**
     * Map values of {@link Row} entity to {@link MapSqlParameterSource} of spring jdbc template.
     *
     * @param row  row;
     * @param full full flag;
     * @return parameter source.
     */
    public static MapSqlParameterSource mapSqlParameters(Row row, boolean full) {
        MapSqlParameterSource map = new MapSqlParameterSource();
        if (Objects.nonNull(row)) {
            for (int i = 0; i < row.getColumnCount(); i++) {
                // With full set, columns without a value are bound as well, which lets one
                // parameter source serve statements that name every column, such as createInsert.
                if (row.hasValue(i) || full) {
                    String columnName = row.getColumnName(i);
                    Object columnValue = row.getColumnValue(i);
                    // A Condition is unwrapped so its inner value binds to the NOT IN placeholder
                    // built for it. Enum values go through their first @JsonValue method only when
                    // the column has a value and is not a Collection, so enum collections are
                    // bound as they are.
                    if (Objects.nonNull(columnValue) && columnValue instanceof Condition) {
                        columnValue = ((Condition) columnValue).getValue();
                    }
                    Class<?> clazz = row.getClass(i);
                    if (clazz.isEnum() && row.hasValue(i) && !(columnValue instanceof Collection)) {
                        Method[] methods = clazz.getMethods();
                        for (Method method : methods) {
                            JsonValue annotation = method.getAnnotation(JsonValue.class);
                            if (!Objects.isNull(annotation)) {
                                columnValue = ReflectionUtils.callMethod(method, columnValue);
                                break;
                            }
                        }
                    }
                    // The SQL type comes from the column type, so a null value is still bound with
                    // a definite type.
                    map.addValue(columnName, columnValue, row.getColumnType(i).getVendorTypeNumber());
                }
            }
        }

        return map;
    }

    /**
     * Mapper function for mapping {@link ResultSet} to {@link Row}.
     *
     * @param instance instance for create new instances;
     * @param <T>      type.
     * @return row mapper.
     */
    public static <T extends Row> RowMapper<T> createMapper(T instance) {
        // Each result row is filled into a fresh newInstance(), so mapped rows share no state and
        // the template instance is never filled.
        return (rs, rowNum) -> fill(rs, (T) instance.newInstance());
    }

    public static String checksum(Row row, int[] indexes) {
        return checksum(convertRowToObjectList(row, indexes));
    }

    public static List<Object> convertRowToObjectList(Row row, int[] indexes) {
        List<Object> objectList = new ArrayList<>();
        for (int index : indexes) {
            objectList.add(row.getColumnValue(index));
        }
        return objectList;
    }

    public static String checksum(List<Object> objects) {
        StringBuilder sb = new StringBuilder();
        // Values are joined with '^' in index order. For values 1 and "a" the input is "1^a", and
        // a null value is written as "null". Changing the separator or the order changes every
        // stored checksum.
        for (Object object : objects) {
            if (sb.length() > 0) {
                sb.append('^');
            }
            sb.append(object);
        }

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance(CHECKSUM_ALGORITHM);
        } catch (NoSuchAlgorithmException ex) {
            throw CommonException.build(ex);
        }

        byte[] hash = digest.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
        // The digest is rendered as uppercase hex: 32 characters for the 16-byte MD5 hash.
        return DatatypeConverter.printHexBinary(hash);
    }

    /**
     * Search first matching {@code row} in {@code rows} by {@code indexes}.
     *
     * @param rows    rows;
     * @param one     something one rows for matching with {@code rows};
     * @param indexes indexes of {@link Row}'s fields;
     * @param <T>     type;
     * @return first matching rows or {@code null} if matching rows not found.
     */
    public static <T extends Row> T search(List<? extends T> rows, T one, int... indexes) {
        for (T row : rows) {
            // Rows are compared only on the given indexes. The scan is linear and returns the
            // first match.
            if (one.equals(row, indexes)) {
                return row;
            }
        }

        return null;
    }

    /**
     * {@link RowUtils#search(List, Row, int...)}.
     *
     * @param rows    rows;
     * @param one     one;
     * @param indexes indexes;
     * @param <T>     type;
     * @return {@code true} if extended row contains;
     * {@code false} if extended row not contains.
     */
    public static <T extends Row> boolean contains(List<? extends T> rows, T one, int... indexes) {
        return Objects.nonNull(search(rows, one, indexes));
    }

    public static String getColumnName(Class<? extends Row> clazz, int index) {
        // A new instance is created on every call, not taken from the empty-instance cache.
        Row row = ReflectionUtils.createInstance(clazz);
        return row.getColumnName(index);
    }

    public static String getVid(Row row) {
        return getVid(row.getTableName(), row);
    }

    public static void validVid(Class<? extends Row> clazz, String vid) {
        if (!isVid(clazz, vid)) {
            throw CommonException.build("Invalid vid \"%s\" for class \"%s\"", vid, clazz);
        }
    }

    public static boolean isVid(Class<? extends Row> clazz, String vid) {
        return isVid(ReflectionUtils.newInstance(clazz), vid);
    }

    public static boolean isVid(Row row, String vid) {
        return isVid(row.getTableName(), vid);
    }

    public static boolean isVid(String prefix, String vid) {
        return Objects.equals(prefix, getVidPrefix(vid));
    }

    public static boolean isVid(String vid) {
        // A vid has the form "prefix:id". A null vid counts as empty. String.split drops trailing
        // empty parts, so "user:" is not a vid while ":5" is one with an empty prefix.
        return splitVid(CommonUtils.valueOrEmpty(vid)).length > 1;
    }

    public static String getVidPrefix(String vid) {
        if (isVid(vid)) {
            return splitVid(vid)[0];
        }

        return vid;
    }

    public static String getVidId(String vid) {
        if (isVid(vid)) {
            // Only the second part is returned, so for "a:b:c" the id is "b". A value that is not
            // a vid, including null, comes back unchanged.
            return splitVid(vid)[1];
        }

        return vid;
    }

    private static String[] splitVid(String vid) {
        return vid.split(":");
    }

    public static String getVid(String prefix, Row row) {
        // The guard ensures at least one key, so there is always a trailing comma for setLength to
        // remove.
        if (row.getPrimaryIndexes().length == 0) {
            throw CommonException.build("Row instance without PK field \"%s\"", row);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(":");
        for (int index : row.getPrimaryIndexes()) {
            // Composite keys are joined with ','. For prefix "t" and key values 1 and 2 the vid is
            // "t:1,2".
            sb.append(row.getColumnValue(index)).append(",");
        }
        sb.setLength(sb.length() - 1);

        return sb.toString();
    }

    public static String getVid(String prefix, String id) {
        return prefix + ":" + id;
    }

    public static String getVids(Function<String, String> vidGetter, String ids) {
        String vids = Arrays.stream(StringUtils.splitPath(ids)).map(vidGetter).collect(Collectors.joining("/")).trim();

        if (!vids.startsWith("/")) {
            // The result always starts with '/', even when the joined vids do not.
            vids = "/" + vids;
        }

        return vids;
    }

    public static String selectMax(Row row, DaoCriteria.Builder builder) {
        // MAX appears only if the builder has max columns set. Otherwise this is a plain
        // createSelect.
        return createSelect(row, builder.build());
    }

    public static String removeVidPrefixesFromPath(String path) {
        String[] itemPaths = StringUtils.splitPath(path);

        for (int i = 0; i < itemPaths.length; i++) {
            itemPaths[i] = RowUtils.getVidId(itemPaths[i]);
        }

        return StringUtils.joinPath(itemPaths);
    }

    public static String getIdByFirstVidPrefix(String path, String vidPrefix) {
        String result = null;
        // The path is split directly on '/', so a leading '/' gives an empty first segment. A
        // segment without ':' equal to vidPrefix also matches and is returned as it stands.
        String[] itemPaths = path.split("/");

        // The loop stops at the first match. Null is returned when no segment has the prefix.
        for (int i = 0; i < itemPaths.length && Objects.isNull(result); i++) {
            String itemPath = itemPaths[i];
            if (Objects.equals(RowUtils.getVidPrefix(itemPath), vidPrefix)) {
                result = RowUtils.getVidId(itemPath);
            }
        }

        return result;
    }

    public static String getIdByLastVidPrefix(String path, String vidPrefix) {
        String result = null;
        String[] itemPaths = path.split("/");

        // Same as the first-match search but scanning from the end, so the deepest matching
        // segment wins.
        for (int i = itemPaths.length - 1; i >= 0 && Objects.isNull(result); i--) {
            String itemPath = itemPaths[i];
            if (Objects.equals(RowUtils.getVidPrefix(itemPath), vidPrefix)) {
                result = RowUtils.getVidId(itemPath);
            }
        }

        return result;
    }

    public static void logDifference(Logger logger, Row existsRow, Row row, int[] checksumIndexes) {
        for (int index : checksumIndexes) {
            Object oldValue = existsRow.getColumnValue(index);
            Object newValue = row.getColumnValue(index);
            // Only columns whose values differ are logged, and only at debug level.
            if (!Objects.equals(oldValue, newValue)) {
                logger.debug("Different {}: old: \"{}\", new: \"{}\"", existsRow.getColumnName(index), oldValue, newValue);
            }
        }
    }

    public static String generateId(Class<? extends Row> clazz, SessionFactory<?,?> sessionFactory) {
        return generateId(ReflectionUtils.createInstance(clazz), sessionFactory);
    }

    public static String generateId(Row row, SessionFactory<?,?> sessionFactory) {
        // IdDao is looked up from the application context on each call, so this works only once
        // that context is running.
        IdDao idDao = ApplicationContextProvider.getBean(IdDao.class);
        return idDao.get(row, sessionFactory);
    }
}
