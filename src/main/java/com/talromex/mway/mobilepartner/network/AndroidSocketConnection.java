/*
 * Adapts a java.net.Socket to SocketConnection, and the socket field is its only state. open or
 * the wrapping constructor sets it, and close clears it. Every other method goes through
 * getSocket, which throws IOException while no socket is held, so use before open or after close
 * fails with that exception instead of a NullPointerException.
 */
package com.talromex.mway.mobilepartner.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * SocketConnection over a java.net.Socket: either opened with open(host, port) or wrapping a
 * socket already accepted by AndroidSocketServerConnection.
 */
public class AndroidSocketConnection implements SocketConnection {
    private Socket socket = null;

    public AndroidSocketConnection() {
    }

    public AndroidSocketConnection(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void open(String host, int port) throws IOException {
        // The Socket constructor connects at once; if it throws, the field keeps its previous
        // value.
        socket = new Socket(host, port);
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            // Clearing the field makes a second close do nothing and makes later accessors throw.
            socket = null;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return getSocket().getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return getSocket().getOutputStream();
    }

    @Override
    public String getLocalAddress() throws IOException {
        return getSocket().getLocalAddress().getHostAddress();
    }

    @Override
    public int getLocalPort() throws IOException {
        return getSocket().getLocalPort();
    }

    @Override
    public String getRemoteAddress() throws IOException {
        return getSocket().getInetAddress().getHostAddress();
    }

    @Override
    public int getRemotePort() throws IOException {
        return getSocket().getPort();
    }

    @Override
    public int getSoTimeout() throws IOException {
        return getSocket().getSoTimeout();
    }

    @Override
    public void setSoTimeout(int timeout) throws IOException {
        // Milliseconds a read on the input stream may block before SocketTimeoutException; 0 means
        // no limit.
        getSocket().setSoTimeout(timeout);
    }

    private Socket getSocket() throws IOException {
        if (socket == null) {
            throw new IOException("Connection not openned");
        }
        return socket;
    }
}
