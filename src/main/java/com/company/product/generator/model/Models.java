/*
 * Holds the JAXB root models element, with a required package attribute and one Model for each
 * model child. Only the annotated fields are bound. getModels replaces a missing list with an
 * immutable empty one, so callers can iterate without a null check but cannot add to the result.
 */
package com.company.product.generator.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "models")
public class Models {

    @XmlAttribute(name = "package", required = true)
    private String modelsPackage;

    @XmlElement(name = "model")
    private List<Model> models;

    public String getModelsPackage() {
        return modelsPackage;
    }

    public void setModelsPackage(String modelsPackage) {
        this.modelsPackage = modelsPackage;
    }

    public List<Model> getModels() {
        if (Objects.isNull(models)) {
            models = Collections.emptyList();
        }

        return models;
    }

    public void setModels(List<Model> models) {
        this.models = models;
    }

}
