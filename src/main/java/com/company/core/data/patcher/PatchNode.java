/*
 * Holds one element's original, patched and parent ids, a created flag, and a nested PatchData of
 * its own that is built only when first requested.
 */
package com.company.core.data.patcher;

import java.util.Objects;

public class PatchNode {

    private String originalEid;
    private String patchedEid;
    private String parentEid;

    private PatchData patchData;
    private boolean created;

    public String getOriginalId() {
        return originalEid;
    }

    public void setOriginalId(String originalId) {
        this.originalEid = originalId;
    }

    public String getPatchedEid() {
        return patchedEid;
    }

    public void setPatchedEid(String patchedEid) {
        this.patchedEid = patchedEid;
    }

    public String getParentId() {
        return parentEid;
    }

    public void setParentId(String parentId) {
        this.parentEid = parentId;
    }

    public PatchData getPatchData() {
        // Created on the first call and reused by later calls.
        if (Objects.isNull(patchData)) {
            patchData = new PatchData();
        }
        return patchData;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }

    @Override
    public String toString() {
        return "PatchNode{" +
                "originalEid='" + originalEid + '\'' +
                ", patchedEid='" + patchedEid + '\'' +
                ", parentEid='" + parentEid + '\'' +
                ", patchData=" + patchData +
                '}';
    }
}
