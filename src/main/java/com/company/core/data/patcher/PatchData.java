/*
 * Tracks patch nodes in a copy-on-write list, one per original id. Each node's patched id and
 * parent id are filled by separate calls in either order, and the nodes are turned into a map from
 * a node's patched id to its parent's patched id.
 */
package com.company.core.data.patcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class PatchData {

    private final List<PatchNode>  nodeList = new CopyOnWriteArrayList<>();

    private List<PatchNode> getNodeList() {
        return nodeList;
    }

    /**
     * Linear search by original id; returns null when nothing matches.
     */
    public PatchNode getNodeByOriginalEid(String originalEid) {
        return getNodeList().stream()
                .filter(node -> node.getOriginalId().equals(originalEid))
                .findFirst()
                .orElse(null);
    }

    public void clear() {
        getNodeList().clear();
    }

    /**
     * Reuses the node for this original id if one exists, so a parent id and a patched id given in
     * separate calls land on the same node; savePatchEid works the same way.
     */
    public void saveParentEid(String originalEid, String parentEid) {
        PatchNode node = getNodeByOriginalEid(originalEid);
        if (Objects.isNull(node)) {
            node = new PatchNode();
            getNodeList().add(node);
        }
        node.setOriginalId(originalEid);
        node.setParentId(parentEid);
    }

    public PatchNode savePatchEid(String originalEid, String patchedEid) {
        PatchNode node = getNodeByOriginalEid(originalEid);
        if (Objects.isNull(node)) {
            node = new PatchNode();
            getNodeList().add(node);
        }
        node.setOriginalId(originalEid);
        node.setPatchedEid(patchedEid);
        return node;
    }

    public boolean hasParents() {
        for (PatchNode node: getNodeList()) {
            if (Objects.nonNull(node.getParentId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each parent must itself have been saved under its original id. Example:
     * saveParentEid("a","p"), savePatchEid("a","a2") and savePatchEid("p","p2") yield {a2=p2}.
     * Nodes without a parent are skipped, and a repeated patched id keeps the last value.
     */
    public Map<String, String> getPatchMap() {
        Map<String, String> patched = new HashMap<>();
        getNodeList().forEach(node -> {
            if (Objects.nonNull(node.getParentId())) {
                PatchNode parent = getNodeByOriginalEid(node.getParentId());
                patched.put(node.getPatchedEid(), parent.getPatchedEid());
            }
        });
        return patched;
    }

    @Override
    public String toString() {
        return "PatchData{" +
                "node=" + getNodeList().size() +
                ", parents=" + hasParents() +
                '}';
    }
}
