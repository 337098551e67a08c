// Stand-in for the maker's com.nakivo.nbr.controller.data.AdditionalInfo: only the members this project calls, written from its callers.
package com.nakivo.nbr.controller.data;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Setter;

/** Serialized into Status.block: the request's step infos and warnings. */
@Setter
public class AdditionalInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<LogicalStepInfo> stepInfos;
    private Map<NotificationService.ID, Warning> warnings;
}
