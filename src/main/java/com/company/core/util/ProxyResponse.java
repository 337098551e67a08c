/*
 * Wraps an Apache fluent Response and gives its content as a file, as bytes, or through an
 * HttpResponseHandler. An EOF while handling becomes a made-up 503 response instead of an
 * exception, so callers treat a cut-off stream like an unavailable service.
 */
package com.company.core.util;

import com.company.product.exception.CommonException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.fluent.Content;
import org.apache.http.client.fluent.Response;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.springframework.http.HttpStatus;

public class ProxyResponse {

    private final Response response;

    public ProxyResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public HttpResponse handleResponse(HttpResponseHandler handler) throws IOException {
        try {
            return response.handleResponse(handler);
        } catch (EOFException ex) {
            CommonException.ignore(ex);
            final StatusLine statusline = new BasicStatusLine(getProtocolVersion(), HttpStatus.SERVICE_UNAVAILABLE.value(),
                    "EOF occurred, present it as a result of 503 SERVICE_UNAVAILABLE");
            // The 503 response carries no entity and no headers.
            return new BasicHttpResponse(statusline);
        }
    }

    public void saveContent(File file) throws IOException {
        response.saveContent(file);
    }

    public byte[] returnContentAsBytes() throws IOException {
        // returnContent reads and consumes the body, so no other read on this object can follow.
        Content content = response.returnContent();
        return content.asBytes();
    }

    @Override
    public String toString() {
        return "ProxyResponse{" + "response=" + response + '}';
    }

    public ProtocolVersion getProtocolVersion() {
        try {
            // Once the response has been consumed, as after handleResponse, returnResponse throws
            // IllegalStateException and HTTP/1.1 is used instead.
            return response.returnResponse().getProtocolVersion();
        } catch (IllegalStateException | IOException ex) {
            CommonException.ignore(ex);
            return new ProtocolVersion("HTTP", 1, 1); // Return the most "normal" default ProtocolVersion
        }
    }

}
