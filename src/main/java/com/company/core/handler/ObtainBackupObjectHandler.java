/*
 * Handler that builds an object row for the given backup object name through RepositoryUtil using
 * the current session factory. It stores only that name.
 */
package com.company.core.handler;

import com.company.core.dao.model.ObjectRow;
import com.company.core.data.SessionFactory;
import com.company.core.util.RepositoryUtil;

public class ObtainBackupObjectHandler<S extends SessionFactory<?, ?>> extends AbstractHandler<ObjectRow, S> {
    private final String backupObjectName;

    public ObtainBackupObjectHandler(String backupObjectName) {
        this.backupObjectName = backupObjectName;
    }

    @Override
    protected ObjectRow doHandle() {
        return RepositoryUtil.createObjectRow(getSessionFactory(), backupObjectName);
    }
}
