/*
 * Hands out DAO beans by interface. Each getter fetches the implementation bean from the
 * application context, binds that bean's RepositoryProvider data source to the current session,
 * and returns it cast to the requested interface. The factory is prototype-scoped, and the type
 * parameter S is not used in the shown code.
 */
package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.impl.FileDaoImpl;
import com.company.core.dao.impl.ObjectDaoImpl;
import com.company.core.dao.impl.PointAttributeDaoImpl;
import com.company.core.dao.impl.PointDaoImpl;
import com.company.core.dao.impl.SystemDaoImpl;
import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.product.row.Row;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class DaoFactory<S extends SessionFactory<?, ?>> {

    public ObjectDao getObjectDao() {
        return getInstance(ObjectDaoImpl.class);
    }

    public PointDao getPointDao() {
        return getInstance(PointDaoImpl.class);
    }

    public PointAttributeDao getPointAttributeDao() {
        return getInstance(PointAttributeDaoImpl.class);
    }

    public FileDao getFileDao() {
        return getInstance(FileDaoImpl.class);
    }

    public SystemDao getSystemDao() {
        return getInstance(SystemDaoImpl.class);
    }

    @SuppressWarnings("unchecked")
    protected <R, I extends AbstractDao<? extends Row>> R getInstance(Class<I> clazz) {
        // The session is bound on every lookup, so the data source follows whichever session
        // SessionUtil returns at call time.
        I dao = ApplicationContextProvider.getBean(clazz);
        ((RepositoryProvider) dao.getDataSource()).define(SessionUtil.getSession());
        // Unchecked cast to the caller's target type. If the implementation does not implement
        // that interface, a ClassCastException is raised at the caller's assignment.
        return (R) dao;
    }

}
