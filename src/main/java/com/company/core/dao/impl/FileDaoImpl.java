/*
 * Stores and reads blob files for backup rows, choosing between two layouts on each call through
 * isStream. In a stream repository, save writes into the session's pipe, and reads use the local
 * blob path, which prepareFiles fills by downloading missing blobs. Otherwise files live in the
 * folder that RepositoryUtil derives for the row's internal id. getFile resolves the location for
 * every read and delete, and exists decides between an empty result and a FILE_NOT_FOUND error.
 */
package com.company.core.dao.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.AbstractDao;
import com.company.core.dao.FileDao;
import com.company.core.dao.model.FileRow;
import com.company.core.dao.model.PointRow;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.FileUtils;
import com.company.product.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Blob files on disk. SaaS repository: {@code <repo>/NakivoBackup/nbr_blob/<objectId>/<id path>/<prefix>content.blob};
 * stream repository: written into the backup pipe as {@code blobs/<prefix>/<id>}, read from the same layout
 * under the local blob path after {@link #prepareFiles} downloaded them.
 */
@Component
public class FileDaoImpl extends AbstractDao<FileRow> implements FileDao {

	private static final String BLOB_FILE_NAME = "content.blob";

	public FileDaoImpl() {
		super(null);
	}

	@Override
	public String getBlobFileName(Row filterRow) {
		// The row's internal id is the file name, so rows sharing an internal id share one blob
		// location.
		return filterRow.getStringColumnValue(IndexDefinition.INTERNAL_ID);
	}

	@Override
	public long save(InputStream inputStream, PointRow pointRow, Row row, String prefix, boolean removeIfExists) {
		// Stream case: the entry goes under blobs/<corrected prefix> with the internal id as its
		// name. PipeProvider takes the content from the stream, and removeIfExists plays no part.
		if (isStream()) {
			return getSessionFactory().getPipeProvider().write(String.join("/", "blobs", StringUtils.getCorrectedBlobPrefix(prefix)),
					new File(getBlobFileName(row)), inputStream);
		}

		File file = getFile(row, pointRow, prefix);
		if (file.exists()) {
			// An existing file is left untouched and 0 is returned, which a caller cannot tell
			// apart from an empty blob by the result alone.
			if (!removeIfExists) {
				return 0L;
			}
			FileUtils.delete(file);
		}
		// The mkdirs result is not checked; if the folder cannot be made, Files.copy throws below.
		file.getParentFile().mkdirs();
		try {
			// Files.copy refuses an existing target, which the delete above ruled out; it returns
			// the number of bytes copied.
			return Files.copy(inputStream, file.toPath());
		} catch (IOException ex) {
			// Removes the partly written file so that a later save with removeIfExists false does
			// not keep a truncated blob.
			file.delete();
			throw CommonException.build(ex, "Can not write blob file \"%s\"", file);
		}
	}

	@Override
	public void readTo(Row filterRow, PointRow pointRow, Consumer<byte[]> consumer, boolean ignoreNotFound, BlobPrefix blobPrefix) {
		readTo(filterRow, pointRow, consumer, ignoreNotFound, blobPrefix, FileUtils.DEFAULT_BUFFER_SIZE);
	}

	@Override
	public void readTo(Row filterRow, PointRow pointRow, Consumer<byte[]> consumer, boolean ignoreNotFound, BlobPrefix blobPrefix, int maxLimit) {
		// In a stream repository this points at the local blob path, so the blob must already have
		// been fetched by prepareFiles or it counts as missing.
		File file = getFile(filterRow, pointRow, blobPrefix);
		if (!exists(file, ignoreNotFound)) {
			return;
		}
		try (InputStream inputStream = new FileInputStream(file)) {
			readTo(inputStream, consumer, maxLimit);
		} catch (IOException ex) {
			throw CommonException.build(ex, "Can not read blob file \"%s\"", file);
		}
	}

	/**
	 * Reads the blob saved without prefix.
	 */
	@Override
	public void readStream(Row filterRow, PointRow pointRow, Consumer<InputStream> consumer) {
		// An empty prefix means the disk file is named just content.blob.
		File file = getFile(filterRow, pointRow, "");
		// Called only for its exception: with ignoreNotFound false, a missing file throws
		// FILE_NOT_FOUND.
		exists(file, false);
		try (InputStream inputStream = new FileInputStream(file)) {
			consumer.accept(inputStream);
		} catch (IOException ex) {
			throw CommonException.build(ex, "Can not read blob file \"%s\"", file);
		}
	}

	@Override
	public void readTo(InputStream inputStream, Consumer<byte[]> consumer) {
		readTo(inputStream, consumer, FileUtils.DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Hands the stream to the consumer in blocks of at most maxLimit bytes.
	 */
	@Override
	public void readTo(InputStream inputStream, Consumer<byte[]> consumer, int maxLimit) {
		// Example: a 10-byte stream with maxLimit 4 gives blocks of 4, 4 and 2; a maxLimit of 0
		// delivers nothing, because readNBytes then returns 0.
		byte[] buffer = new byte[maxLimit];
		try {
			int size;
			// readNBytes fills the buffer unless the stream ends, so every block but the last is
			// exactly maxLimit long; each block is copied because the buffer is reused.
			while ((size = inputStream.readNBytes(buffer, 0, maxLimit)) > 0) {
				consumer.accept(Arrays.copyOf(buffer, size));
			}
		} catch (IOException ex) {
			throw CommonException.build(ex);
		}
	}

	@Override
	public byte[] readFull(Row filterRow, PointRow pointRow, boolean ignoreNotFound, BlobPrefix blobPrefix) {
		File file = getFile(filterRow, pointRow, blobPrefix);
		if (!exists(file, ignoreNotFound)) {
			// A missing file that is ignored yields an empty array, the same as an empty blob.
			return new byte[0];
		}
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException ex) {
			throw CommonException.build(ex, "Can not read blob file \"%s\"", file);
		}
	}

	/**
	 * Reads a JSON blob into resultClass, null when it is missing and ignoreNotFound.
	 */
	@Override
	public <T> T read(Row filterRow, PointRow pointRow, Class<T> resultClass, boolean ignoreNotFound, BlobPrefix blobPrefix) {
		File file = getFile(filterRow, pointRow, blobPrefix);
		if (!exists(file, ignoreNotFound)) {
			return null;
		}
		try {
			return ApplicationContextProvider.getObjectMapper().readValue(file, resultClass);
		} catch (IOException ex) {
			throw CommonException.build(ex, "Can not read blob file \"%s\"", file);
		}
	}

	@Override
	public int delete(List<? extends Row> filterRows, PointRow pointRow, String prefix) {
		int count = 0;
		for (Row row : filterRows) {
			// File.delete returns false for a missing file, so the count covers only files
			// actually removed.
			if (getFile(row, pointRow, prefix).delete()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Blob files belong to the backup object, not to a point: nothing moves.
	 */
	@Override
	public int move(List<String> names, String sourcePoint, String targetPoint) {
		return 0;
	}

	@Override
	public File getFile(Row filterRow, PointRow pointRow, String blobPrefix) {
		// Stream layout is <blob path>/<corrected prefix>/<internal id> and pointRow is not used.
		// The disk layout prepends the prefix to content.blob inside the folder for the internal
		// id.
		if (isStream()) {
			return new File(String.join("/", SaaS2StreamUtils.getBlobPath(getSessionFactory()),
					StringUtils.getCorrectedBlobPrefix(blobPrefix), getBlobFileName(filterRow)));
		}
		return new File(RepositoryUtil.getDiskPath(getSessionFactory(), pointRow, getBlobFileName(filterRow)),
				blobPrefix + BLOB_FILE_NAME);
	}

	/**
	 * Downloads the named blobs of a stream repository point that are not local yet.
	 */
	@Override
	public void prepareFiles(List<String> names, PointRow sourcePoint, BlobPrefix blobPrefix) {
		// Disk repositories already hold their files, so only stream repositories download.
		if (!isStream()) {
			return;
		}
		String folder = StringUtils.getCorrectedBlobPrefix(blobPrefix.getPrefix());
		String blobPath = SaaS2StreamUtils.getBlobPath(getSessionFactory());
		// Duplicates and names already present locally are dropped, and the rest map to pipe paths
		// blobs/<folder>/<name>. Example: names a, a, b with a already local download only
		// blobs/<folder>/b.
		List<String> paths = names.stream()
				.distinct()
				.filter(name -> !new File(String.join("/", blobPath, folder, name)).exists())
				.map(name -> String.join("/", "blobs", folder, name))
				.collect(Collectors.toList());
		if (!paths.isEmpty()) {
			SaaS2StreamUtils.downloadFiles(getSessionFactory(), sourcePoint.getDirectorId(), paths);
		}
	}

	private boolean isStream() {
		// The data source must be a RepositoryProvider, otherwise this cast throws
		// ClassCastException.
		return ((RepositoryProvider) getDataSource()).isStream(getSessionFactory());
	}

	private static boolean exists(File file, boolean ignoreNotFound) {
		// isFile means a directory at that path counts as missing.
		if (file.isFile()) {
			return true;
		}
		if (ignoreNotFound) {
			return false;
		}
		throw CommonException.newBuilder()
				.setCode(ExceptionCode.FILE_NOT_FOUND)
				.setMessage("Blob file \"%s\" not found", file)
				.build();
	}

}
