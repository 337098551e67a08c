/*
 * Answers yes-or-no questions about a session by masking the request flags that ProtobufUtil reads
 * from it, each method testing one bit.
 */
package com.company.core.util;

import com.company.core.data.SessionFactory;

import java.util.Objects;

public abstract class BackupUtil {

    public static boolean isSyntheticType(SessionFactory<?, ?> sessionFactory) {
        // Defined as the negation of notSyntheticType, so the two always give opposite answers for
        // the 0x800 bit.
        return !notSyntheticType(sessionFactory);
    }

    public static boolean notSyntheticType(SessionFactory<?, ?> sessionFactory) {
        // The masked int is boxed, so Objects.equals compares it with Integer 0: true only when
        // bit 0x800 is clear.
        return Objects.equals(ProtobufUtil.getRequestFlags(sessionFactory) & 0x800, 0);
    }

    public static boolean isActiveType(SessionFactory<?, ?> sessionFactory) {
        return !Objects.equals(ProtobufUtil.getRequestFlags(sessionFactory) & 0x1000, 0);
    }

    public static boolean isAlwaysFullType(SessionFactory<?, ?> sessionFactory) {
        return !Objects.equals(ProtobufUtil.getRequestFlags(sessionFactory) & 4, 0);
    }
}
