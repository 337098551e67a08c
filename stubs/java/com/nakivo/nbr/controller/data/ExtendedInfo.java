// Stand-in for the maker's com.nakivo.nbr.controller.data.ExtendedInfo: only the members this project calls, written from its callers.
package com.nakivo.nbr.controller.data;

import java.io.Serializable;

/** One detail of a warning. */
public class ExtendedInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String internalId;

    public ExtendedInfo setInternalId(String internalId) {
        this.internalId = internalId;
        return this;
    }
}
