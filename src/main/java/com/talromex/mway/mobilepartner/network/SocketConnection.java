/*
 * Client-side socket abstraction: open connects to a host and port, the stream getters carry the
 * data, the address and port getters describe both ends, and the timeout can be read or set, all
 * throwing IOException.
 */
package com.talromex.mway.mobilepartner.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SocketConnection {

    public void close() throws IOException;

    public InputStream getInputStream() throws IOException;

    public String getLocalAddress() throws IOException;

    public int getLocalPort() throws IOException;

    public OutputStream getOutputStream() throws IOException;

    public String getRemoteAddress() throws IOException;

    public int getRemotePort() throws IOException;

    public int getSoTimeout() throws IOException;

    public void open(String host, int port) throws IOException;

    public void setSoTimeout(int timeout) throws IOException;
}
