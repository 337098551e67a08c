// Stand-in for the maker's com.nakivo.nbr.controller.data.Warning: only the members this project calls, written from its callers.
package com.nakivo.nbr.controller.data;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** A warning raised during a request: how often, with which details, and whether it goes out in progress statuses. */
public class Warning implements Serializable {
    private static final long serialVersionUID = 1L;

    // filled by worker threads while a status serializes it
    private final List<ExtendedInfo> details = new CopyOnWriteArrayList<>();
    private final AtomicInteger count = new AtomicInteger();
    private volatile boolean online;

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void addDetail(ExtendedInfo detail) {
        details.add(detail);
    }

    public void addCount(int count) {
        this.count.addAndGet(count);
    }
}
