/*
 * Turns XML text into an object of a given JAXB class, and reports any JAXB failure as a
 * CommonException with the PARSE code and the class name.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.StringReader;

import javax.xml.transform.stream.StreamSource;

public final class JaxbUtils {

    private JaxbUtils() {
    }

    /** Reads an XML document into an instance of the JAXB-annotated class (whatever its root element's name). */
    public static Object unmarshal(String xml, Class<?> clazz) {
        try {
            // Passing the class to unmarshal binds the root element to it whatever its name, and
            // getValue unwraps the JAXBElement; a new context is built on every call.
            return JAXBContext.newInstance(clazz).createUnmarshaller()
                    .unmarshal(new StreamSource(new StringReader(xml)), clazz).getValue();
        } catch (JAXBException ex) {
            throw CommonException.newBuilder()
                    .setCode(ExceptionCode.PARSE)
                    .setMessage("Can not read \"%s\" from XML", clazz.getName())
                    .setCause(ex)
                    .build();
        }
    }
}
