/*
 * A minimal USER_MAILBOX entry that lets ExampleBackupTest drive the core's backup and delete
 * templates end to end. AbstractEntry asks it for one handler per operation and for a
 * SessionFactory. createSessionFactory links that factory to the GateFactory and DaoFactory beans
 * in both directions before returning it. Backup feeds its template the request's first mailbox as
 * the item and as both names, and stores no item data. Delete leaves move empty, since there is no
 * item data to move.
 */
package com.company.core.example;

import com.company.core.dao.DaoFactory;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.data.SessionFactory;
import com.company.core.entry.AbstractEntry;
import com.company.core.entry.EntryService;
import com.company.core.gate.GateFactory;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.handler.AbstractDeleteBackupV2Handler;
import com.company.core.handler.Handler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.exception.CommonException;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

/**
 * The least a product module hands in for one entry type: a backup of the mailbox named in the request whose items
 * step saves nothing (it throws when the job argument {@code failItems} is set, or when the cached backup object that
 * items are filed under is not the point's) and counts one message per point, and the delete template as it is.
 */
@EntryService(JavaProtocolExtender.EntryType.USER_MAILBOX)
public class ExampleEntry extends AbstractEntry<SessionFactory<?, ?>> {

    /**
     * A new handler is made on every call, so no handler state carries over between requests.
     */
    @Override
    protected Handler<?, SessionFactory<?, ?>> getBackupHandler() {
        return new Backup();
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getDeleteBackupHandler() {
        return new Delete();
    }

    @Override
    protected SessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> resources) {
        // The gate factory and the session factory each get a reference to the other, so either
        // one can reach the other from inside a handler.
        SessionFactory<DaoFactory<?>, GateFactory<?, ?>> sessionFactory = new SessionFactory<>(request, resources);
        GateFactory gateFactory = getBean(GateFactory.class);
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        sessionFactory.setDaoFactory(getBean(DaoFactory.class));
        return sessionFactory;
    }

    /**
     * The last type argument, String, is the item type: the mailbox address that every hook below
     * receives.
     */
    static class Backup extends AbstractBackupHandler<Void, SessionFactory<?, ?>, String> {

        Backup() {
            // The backup template gets a delete handler of its own.
            super(new Delete());
        }

        @Override
        protected boolean hasPermissions(SessionFactory<?, ?> sessionFactory) {
            // The permission check always passes.
            return true;
        }

        @Override
        protected String getBackupItem(SessionFactory<?, ?> sessionFactory) {
            // Only index 0 is read, so any further mailboxes in the request are ignored;
            // ExampleBackupTest adds exactly one.
            return ProtobufUtil.getSourceOffice365Mailbox(sessionFactory, 0);
        }

        @Override
        protected String getBackupName(SessionFactory<?, ?> sessionFactory, String item) {
            return item;
        }

        @Override
        protected String getPointName(SessionFactory<?, ?> sessionFactory, String item) {
            return item;
        }

        @Override
        protected Long getBackupSize(SessionFactory<?, ?> sessionFactory, String item) {
            // The reported size is always 0.
            return 0L;
        }

        @Override
        protected void backupItems(SessionFactory<?, ?> sessionFactory, PointRow pointRow, String item) {
            if (ProtobufUtil.getJavaBoolArg(sessionFactory, "failItems")) {
                throw CommonException.build("Items of \"%s\" not read", item);
            }
            // This compares the id of the ObjectRow cached in the session with the object id on
            // the new point. backupReplacesIncompletePointOfItsObject relies on this check to fail
            // when the point would go to another object.
            ObjectRow objectRow = sessionFactory.peekCachedValue(ObjectRow.class);
            if (!objectRow.getId().equals(pointRow.getObjectId())) {
                throw CommonException.build("Items of \"%s\" would go to another object", item);
            }
        }

        /**
         * Left empty, so nothing is logged.
         */
        @Override
        protected void logBackupDetails(SessionFactory<?, ?> sessionFactory, String item) {
        }

        @Override
        protected void createPointAttributes(PointRow pointRow) {
            // Each point gets a MAIL_MESSAGE_COUNT of 1, so after rp-1 is deleted,
            // deleteObjectRemovesOnePoint expects 2 on rp-2.
            getSessionFactory().getDaoFactory().getPointAttributeDao().save(
                RepositoryUtil.createLongPointAttribute(getSessionFactory(), pointRow, AttributeCode.MAIL_MESSAGE_COUNT, 1));
        }
    }

    static class Delete extends AbstractDeleteBackupV2Handler<Void, SessionFactory<?, ?>> {

        Delete() {
            super(null, null);
        }

        @Override
        protected void move(SessionFactory<?, ?> sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow) {
        }
    }
}
