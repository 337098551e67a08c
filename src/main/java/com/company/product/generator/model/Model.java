/*
 * Holds one model entry bound by JAXB from a model element. XmlAccessType.NONE binds only the
 * annotated fields, so adding an unannotated field does not change the XML mapping. The XML
 * attributes map to scalar fields, and each repeated prop child element becomes an entry in props.
 * The table-name, id-suffix and class-name attributes are marked required.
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
@XmlRootElement(name = "model")
public class Model {

    @XmlAttribute(name = "package")
    private String modelPackage;

    @XmlAttribute(name = "svid")
    private Long svid;

    @XmlAttribute(name = "description")
    private String description;

    @XmlAttribute(name = "table-name", required = true)
    private String tableName;

    @XmlAttribute(name = "id-suffix", required = true)
    private String idSuffix;

    @XmlAttribute(name = "class-name", required = true)
    private String className;

    /**
     * The deprecated attribute keeps its raw text, so callers decide how to read it.
     */
    @XmlAttribute(name = "deprecated")
    private String deprecated;

    /**
     * The implements attribute is kept as one string, and nothing here splits it into separate
     * names.
     */
    @XmlAttribute(name = "implements")
    private String implementations;

    @XmlElement(name = "prop")
    private List<Prop> props;

    public String getModelPackage() {
        return modelPackage;
    }

    public void setModelPackage(String modelPackage) {
        this.modelPackage = modelPackage;
    }

    public Long getSvid() {
        return svid;
    }

    public void setSvid(Long svid) {
        this.svid = svid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIdSuffix() {
        return idSuffix;
    }

    public void setIdSuffix(String idSuffix) {
        this.idSuffix = idSuffix;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDeprecated() {
        return deprecated;
    }

    public void setDeprecated(String deprecated) {
        this.deprecated = deprecated;
    }

    public String getImplementations() {
        return implementations;
    }

    public void setImplementations(String implementations) {
        this.implementations = implementations;
    }

    /**
     * Without prop elements this returns an immutable empty list and caches it, so adding to the
     * result then throws UnsupportedOperationException. Replace the list through setProps instead.
     */
    public List<Prop> getProps() {
        if (Objects.isNull(props)) {
            props = Collections.emptyList();
        }

        return props;
    }

    public void setProps(List<Prop> props) {
        this.props = props;
    }

}
