package com.talromex.mway.mobilepartner.network;

import java.io.IOException;

/**
 * Server side counterpart of SocketConnection.
 */
public interface SocketServerConnection {
    /**
     * Listens for a connection to be made to this socket and accepts it. The
     * method blocks until a connection is made.
     */
    public SocketConnection acceptConnection() throws IOException;

    /**
     * Closes this serverSocket.
     */
    public void close() throws IOException;

    /**
     * Opens the server socket.
     *
     * @param port The local port to listen on.
     */
    public void open(int port) throws IOException;
}
