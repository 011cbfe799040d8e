package com.talromex.mway.mobilepartner.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Responses come back fully buffered in a ByteArrayOutputStream, so the whole body is held in
 * memory before the caller sees it.
 */
public interface HttpConnection {
    /**
     * HTTP method tokens are case-sensitive, hence upper case.
     */
    public static final String POST_METHOD = "POST";

    public static final String GET_METHOD = "GET";

    /**
     * Close the current connection.
     *
     * @throws IOException throws out if I/O error occurs when attempt to close
     */
    public void close() throws IOException;

    /**
     * Send a GET request to the current URL.
     *
     * @return the content data of type ByteArrayOutputStream acquired from the
     *         host.
     * @throws IOException throws out if I/O error occurs when attempt to get
     *             stream.
     */
    public ByteArrayOutputStream get() throws IOException;

    /**
     * @throws IOException throws out if I/O error occurs when attempt to open
     *             the http connection.
     */
    public void open(String requestKey) throws IOException;

    /**
     * send a post request
     *
     * @throws IOException throws out if I/O error occurs
     */
    public ByteArrayOutputStream post() throws IOException;

}
