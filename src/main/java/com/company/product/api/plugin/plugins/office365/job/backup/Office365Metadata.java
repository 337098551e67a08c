package com.company.product.api.plugin.plugins.office365.job.backup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Getter;
import lombok.Setter;

/**
 * Job metadata that the director stores with an Office 365 recovery point (JSON).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
public class Office365Metadata {

    private String jobName;
    private String jobUuid;
}
