// Stand-in for the maker's com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender: only the members this project calls, written from its callers.
package com.nakivo.nbr.controller.remote.protocol;

public final class JavaProtocolExtender {
    private JavaProtocolExtender() {
    }

    /** Request.java.entryType values. */
    public enum EntryType {
        REPOSITORY(1),
        USER_MAILBOX(2),
        OTHER_MAILBOX(3),
        GROUP_MAILBOX(4),
        USER_ONE_DRIVE(5),
        SHARE_POINT_GROUP(6),
        SHARE_POINT_PERSONAL(7),
        SHARE_POINT_NON_PERSONAL(8),
        TEAMS(9);

        private final int id;

        EntryType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /** @return the entry type with this id, null if none */
        public static EntryType valueOf(int id) {
            for (EntryType type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }
}
