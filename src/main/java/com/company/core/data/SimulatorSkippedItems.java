package com.company.core.data;

import com.company.product.util.XmlUtils;

import java.io.Serializable;

import lombok.Getter;

import org.w3c.dom.Node;

/**
 * A {@code <skipped-items-simulator job-name="..."/>} node of the outside config: the backup job whose items are
 * reported as skipped.
 */
@Getter
public class SimulatorSkippedItems implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jobName;

    public SimulatorSkippedItems(Node node) {
        this.jobName = XmlUtils.getAttribute(node, "job-name", String::valueOf);
    }
}
