package com.company.product.api.plugin.plugins.office365.job.backup;

import lombok.Getter;
import lombok.Setter;

/**
 * Job metadata that the director stores with an Office 365 recovery point (JSON).
 */
@Getter
@Setter
public class Office365Metadata {

    private String jobName;
    private String jobUuid;
}
