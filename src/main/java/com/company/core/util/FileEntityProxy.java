package com.company.core.util;

import com.company.product.util.FileUtils;

import java.io.File;
import java.util.Objects;

import org.apache.http.HttpEntity;
import org.apache.http.entity.FileEntity;

/**
 * Class to collect response file for the httpclient. It should be deleted
 * after on response completed.
 */
public class FileEntityProxy extends FileEntity {

    public FileEntityProxy(File file) {
        super(file);
    }

    /**
     * Returns the original file so it can be removed after the response is handled.
     */
    public File getResponseFile() {
        return file;
    }

    /**
     * Null entities and other entity types are ignored. Only a FileEntityProxy has its backing
     * file deleted.
     */
    public static void cleanup(HttpEntity entity) {
        if (Objects.isNull(entity)) {
            return;
        }
        if (entity instanceof FileEntityProxy) {
            FileUtils.delete(((FileEntityProxy) entity).getResponseFile());
        }
    }

}
