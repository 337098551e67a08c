/*
 * Contract for storing, reading, deleting and moving binary blobs, located by a filter row, a
 * point and a prefix. The BlobPrefix overloads pass the prefix's string form to the deprecated
 * String-prefix methods, which implementations must provide. Reads either feed chunks or a stream
 * to a consumer, return the whole blob as a byte array, or produce an instance of a requested
 * class.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.product.data.BlobPrefix;
import com.company.product.row.Row;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.function.Consumer;

public interface FileDao {

    String getBlobFileName(Row filterRow);

//    ------------------------------------- WRITE ----------------------------------------------------------

    default long save(byte[] blob, PointRow pointRow, Row row, BlobPrefix blobPrefix) {
        // The byte array is wrapped in a stream, so every save overload ends in the String-prefix
        // save.
        return save(new ByteArrayInputStream(blob), pointRow, row, blobPrefix);
    }

    default long save(InputStream inputStream, PointRow pointRow, Row row, BlobPrefix blobPrefix) {
        // Defaults removeIfExists to false.
        return save(inputStream, pointRow, row, blobPrefix, false);
    }

    default long save(InputStream inputStream, PointRow pointRow, Row row, BlobPrefix blobPrefix, boolean removeIfExists) {
        // Unwraps the BlobPrefix into its string prefix for the deprecated abstract save.
        return save(inputStream, pointRow, row, blobPrefix.getPrefix(), removeIfExists);
    }

    @Deprecated
    long save(InputStream inputStream, PointRow pointRow, Row row, String prefix, boolean removeIfExists);

//-------------------------------------------READ-------------------------------------------------------------------

    // readTo
    void readTo(Row filterRow, PointRow pointRow, Consumer<byte[]> consumer, boolean ignoreNotFound, BlobPrefix blobPrefix);

    void readTo(Row filterRow, PointRow pointRow, Consumer<byte[]> consumer, boolean ignoreNotFound, BlobPrefix blobPrefix, int maxLimit);

    void readStream(Row filterRow, PointRow pointRow, Consumer<InputStream> consumer);

    void readTo(InputStream inputStream, Consumer<byte[]> consumer);

    void readTo(InputStream inputStream, Consumer<byte[]> consumer, int maxLimit);

    // readFull
    byte[] readFull(Row filterRow, PointRow pointRow, boolean ignoreNotFound, BlobPrefix blobPrefix);

    default byte[] readFull(Row filterRow, PointRow pointRow, BlobPrefix blobPrefix) {
        // Defaults ignoreNotFound to true.
        return readFull(filterRow, pointRow, true, blobPrefix);
    }

    // read
    <T> T read(Row filterRow, PointRow pointRow, Class<T> resultClass, boolean ignoreNotFound, BlobPrefix blobPrefix);

//      ---------------------------------------DELETE---------------------------------------------------------------

    @Deprecated
    int delete(List<? extends Row> filterRows, PointRow pointRow, String prefix);

    default int delete(List<? extends Row> filterRows, PointRow pointRow, BlobPrefix blobPrefix) {
        // Unwraps BlobPrefix into its string prefix for the deprecated delete.
        return delete(filterRows, pointRow, blobPrefix.getPrefix());
    }

    // move
    int move(List<String> names, String sourcePoint, String targetPoint);

    default File getFile(Row filterRow, PointRow pointRow, BlobPrefix blobPrefix) {
        // Delegates with the prefix's string form.
        return getFile(filterRow, pointRow, blobPrefix.getPrefix());
    }

    @Deprecated
    File getFile(Row filterRow, PointRow pointRow, String blobPrefix);

    void prepareFiles(List<String> names, PointRow sourcePoint, BlobPrefix blobPrefix);

    default long getBlobSize(Row filterRow, PointRow sourcePoint, BlobPrefix blobPrefix) {
        // Loads the whole blob into memory only to take its length, and passes ignoreNotFound as
        // false.
        return readFull(filterRow, sourcePoint, false, blobPrefix).length;
    }

}
