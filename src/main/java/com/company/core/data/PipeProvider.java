package com.company.core.data;

import com.company.product.exception.CommonException;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Objects;

import lombok.Getter;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * The tar stream of a backup to the stream repository (through the TR service's pipe): folders, files and
 * removals of files that the previous recovery point had.
 */
public class PipeProvider {

    @Getter
    private final String id;
    private final TarArchiveOutputStream tarOs;
    private final SessionFactory<?, ?> sessionFactory;
    @Getter
    private final PrimaryProtocol.Request.FoldersPair folderPair;

    public PipeProvider(String id, TarArchiveOutputStream tarOs, SessionFactory<?, ?> sessionFactory,
                        PrimaryProtocol.Request.FoldersPair folderPair) {
        this.id = id;
        this.tarOs = tarOs;
        this.sessionFactory = sessionFactory;
        this.folderPair = folderPair;
    }

    /**
     * Writes a folder entry {@code folder} (ending with "/") when {@code file} is null; else the entry
     * {@code folder/<file name>} with the content of {@code stream}, or of {@code file} when the stream is null.
     *
     * @return the count of content bytes written
     */
    public synchronized long write(String folder, File file, InputStream stream) {
        try {
            if (Objects.isNull(file)) {
                tarOs.putArchiveEntry(new TarArchiveEntry(folder));
                tarOs.closeArchiveEntry();
                sessionFactory.debug("PIPE folder \"{}\"", folder);
                return 0L;
            }
            String name = folder.isEmpty() ? file.getName() : folder + "/" + file.getName();
            TarArchiveEntry entry = new TarArchiveEntry(name);
            long size;
            if (Objects.nonNull(stream)) {
                byte[] content = stream.readAllBytes();
                entry.setSize(content.length);
                tarOs.putArchiveEntry(entry);
                tarOs.write(content);
                size = content.length;
            } else {
                entry.setSize(file.length());
                entry.setModTime(file.lastModified());
                tarOs.putArchiveEntry(entry);
                size = Files.copy(file.toPath(), tarOs);
            }
            tarOs.closeArchiveEntry();
            sessionFactory.debug("PIPE file \"{}\" ({} bytes)", name, size);
            return size;
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public synchronized void fileRemoved(File file) {
        try {
            String name = file.getPath().replace(File.separatorChar, '/');
            TarArchiveEntry entry = new TarArchiveEntry(name);
            // PAX header of an empty entry that marks a file of the previous point as removed
            entry.addPaxHeader("removed", "true");
            tarOs.putArchiveEntry(entry);
            tarOs.closeArchiveEntry();
            sessionFactory.debug("PIPE removed \"{}\"", name);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }

    public synchronized void close() {
        try {
            tarOs.finish();
            tarOs.close();
            sessionFactory.info("PIPE \"{}\" closed", id);
        } catch (IOException ex) {
            throw CommonException.build(ex);
        }
    }
}
