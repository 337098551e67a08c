package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;

public final class FileUtils {

    public static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    private FileUtils() {
    }

    /** The path with "/" separators and no trailing separator. */
    public static String correctPath(String path) {
        if (Objects.isNull(path)) {
            return null;
        }
        String result = path.replace('\\', '/');
        while (result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * A nested path for a name: the name cut in parts of {@code length} characters, one folder each, e.g.
     * {@code getPath("abcdef", 2)} is "ab/cd/ef" (BlobCleanup joins the folder names back into the row id).
     */
    public static String getPath(String name, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i += length) {
            sb.append(i == 0 ? "" : "/").append(name, i, Math.min(name.length(), i + length));
        }
        return sb.toString();
    }

    public static File createTempFile() {
        return createTempFile("nbr-", null);
    }

    /** A new file in {@link Constants#TMP_DIR}; a null suffix means ".tmp". */
    public static File createTempFile(String prefix, String suffix) {
        return createTempFile(new File(Constants.TMP_DIR), prefix, suffix);
    }

    /** A new temp file in the repository's "NakivoBackup/tmp" folder when there is one, else in the temp folder. */
    public static File createRepoTempFile(String prefix, String repoPath) {
        if (Objects.nonNull(repoPath)) {
            File repositoryFolder = new File(repoPath, "NakivoBackup");
            if (repositoryFolder.isDirectory()) {
                return createTempFile(new File(repositoryFolder, "tmp"), prefix, null);
            }
        }
        return createTempFile(prefix, null);
    }

    private static File createTempFile(File dir, String prefix, String suffix) {
        try {
            Files.createDirectories(dir.toPath());
            return Files.createTempFile(dir.toPath(), prefix, suffix).toFile();
        } catch (IOException ex) {
            throw CommonException.build(ex, "Can not create temp file in \"%s\"", dir);
        }
    }

    /** Deletes a file (or an empty folder) if it exists. */
    public static void delete(File file) {
        if (Objects.isNull(file)) {
            return;
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException ex) {
            throw CommonException.build(ex, "Can not delete \"%s\"", file);
        }
    }

    /** Removes a file or a folder with its content; true if nothing is left. */
    public static boolean remove(File file) {
        if (Objects.isNull(file) || !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        try {
            Files.walkFileTree(file.toPath(), new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
                    Files.delete(path);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
                    if (Objects.nonNull(ex)) {
                        throw ex;
                    }
                    Files.delete(dir);
                    return FileVisitResult.CONTINUE;
                }
            });
            return true;
        } catch (IOException ex) {
            CommonException.ignore(ex);
            return !file.exists();
        }
    }

    public static String readAll(String path) {
        return readAllAsString(new File(path));
    }

    /** Reads the stream to its end; the timeout is not used (the caller's stream is in memory). */
    public static String readAll(InputStream inputStream, long timeoutMillis) {
        try {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public static String readAllAsString(File file) {
        try {
            return Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public static void write(File file, String content) {
        writeTo(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public static void write(String path, String content) {
        write(new File(path), content);
    }

    /** Copies the stream into the file (replacing it) and closes the stream. */
    public static void writeTo(File file, InputStream inputStream) {
        Objects.requireNonNull(inputStream, "inputStream");
        try (InputStream is = inputStream) {
            createParent(file);
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public static void writeTo(File file, byte[] content) {
        try {
            createParent(file);
            Files.write(file.toPath(), content);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    private static void createParent(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (Objects.nonNull(parent)) {
            Files.createDirectories(parent.toPath());
        }
    }
}
