package com.company.product.generator.model;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import lombok.Getter;

import java.util.Locale;

/**
 * One property (column) of a {@link Model}: {@code <prop name="directorId" column-name="DirectorId" type="String"
 * column-type="VARCHAR" .../>}.
 */
@Getter
@XmlAccessorType(XmlAccessType.NONE)
public class Prop {

    @XmlAttribute(name = "name", required = true)
    private String name;

    @XmlAttribute(name = "column-name", required = true)
    private String columnName;

    /** Java type of the value, e.g. {@code String}, {@code java.sql.Timestamp}. */
    @XmlAttribute(name = "type", required = true)
    private String type;

    /** {@link java.sql.JDBCType} constant name, e.g. {@code VARCHAR}. */
    @XmlAttribute(name = "column-type", required = true)
    private String columnType;

    /** {@code com.company.product.row.IndexDefinition} constant name. */
    @XmlAttribute(name = "index-definition")
    private String indexDefinition;

    /** Present (any value) on the columns of the primary key. */
    @XmlAttribute(name = "primary")
    private Boolean primary;

    @XmlAttribute(name = "nullable")
    private boolean nullable = true;

    @XmlAttribute(name = "description")
    private String description;

    /**
     * @param suffix suffix of the constant, e.g. {@code INDEX};
     * @return name of the constant for this property: {@code directorId} gives {@code DIRECTOR_ID_INDEX}.
     */
    public String getConstantName(String suffix) {
        String snake = name.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
                .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2");
        return snake.toUpperCase(Locale.ROOT) + "_" + suffix;
    }
}
