/*
 * Handles a response for the ProxyResponse it was built with: a 206 partial response is read into
 * an in-memory byte entity, and any other status is written to a temp file that createTmpFile must
 * have made first. After handling, getByteArray or getTmpFile give the content. getTmpFile wraps
 * the file in a new FileEntityProxy on each call, so deleting the file is left to the caller or
 * deleteTmpFile.
 */
package com.company.core.util;

import com.company.product.util.FileUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicStatusLine;
import org.springframework.http.HttpStatus;

public class HttpResponseHandler implements ResponseHandler<HttpResponse> {

    private File tmpFile;
    private ByteArrayEntity byteArrayEntity;
    private ProxyResponse response;

    public HttpResponseHandler(ProxyResponse response) {
        this.response = response;
    }

    public FileEntityProxy getTmpFile() {
        return new FileEntityProxy(tmpFile);
    }

    /**
     * Must run before a non-206 response is handled, or the file field is still null when content
     * is saved.
     */
    public void createTmpFile(String tmpFilePrefix, String repoPath) {
        this.tmpFile = FileUtils.createRepoTempFile(tmpFilePrefix, repoPath);
    }

    public void deleteTmpFile() {
        this.tmpFile.delete();
    }

    public ByteArrayEntity getByteArray() {
        return byteArrayEntity;
    }

    public ProxyResponse getResponse() {
        return response;
    }

    @Override
    public HttpResponse handleResponse(HttpResponse httpResponse) throws IOException {
        // 206 content is kept in memory, any other response goes to the temp file
        int code = httpResponse.getStatusLine().getStatusCode();
        switch (code) {
            case 206:
                saveContentToStream(httpResponse);
                break;
            default:
                saveContentToFile(httpResponse);
                break;
        }
        return httpResponse;
    }

    private void saveContentToFile(HttpResponse httpResponse) throws IOException {
        // Force 200 - otherwise we get exception in case 3xx
        final StatusLine statusLine = httpResponse.getStatusLine();
        try {
            final StatusLine ok = new BasicStatusLine(httpResponse.getProtocolVersion(), HttpStatus.OK.value(), null);
            httpResponse.setStatusLine(ok);
            getResponse().saveContent(this.tmpFile);
        } finally {
            // Restores the original status line so callers still see the real code, for example
            // 404, after the body is saved.
            httpResponse.setStatusLine(statusLine);
        }
    }

    private void saveContentToStream(HttpResponse httpResponse) throws IOException {
        // Reads the body from the stored ProxyResponse, not from the httpResponse argument.
        this.byteArrayEntity = new ByteArrayEntity(getResponse().returnContentAsBytes());
    }

}
