/*
 * Wraps a java.net ServerSocket: open binds the listening port, acceptConnection blocks until a
 * client connects and wraps that socket in an AndroidSocketConnection, and close releases the
 * port.
 */
package com.talromex.mway.mobilepartner.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class AndroidSocketServerConnection implements SocketServerConnection {
    private ServerSocket acceptSocket = null;

    @Override
    public void open(int port) throws IOException {
        acceptSocket = new ServerSocket(port);
    }

    @Override
    public void close() throws IOException {
        if (acceptSocket != null) {
            acceptSocket.close();
        }
        acceptSocket = null;
    }

    @Override
    public SocketConnection acceptConnection() throws IOException {
        // Accepting before open or after close fails with IOException rather than a
        // NullPointerException.
        if (acceptSocket == null) {
            throw new IOException("Connection not openned");
        }

        Socket acceptedSocket = acceptSocket.accept();
        return new AndroidSocketConnection(acceptedSocket);
    }
}
