package com.talromex.mway.mobilepartner.network;

import java.io.IOException;

/**
 * Datagram transport. Receive and send work on whole datagrams as byte arrays; the local address
 * and port getters throw IOException once the connection is closed.
 */
public interface DatagramConnection {

    /**
     * Size in bytes: 32 * 1024 = 32768. UDP payloads can reach 65507 bytes over IPv4, so this size
     * does not cover every datagram the network can carry.
     */
    public static final int DEFAULT_DATAGRAM_SIZE = 32 * 1024;

    /**
     * Close the datagram connection.
     *
     * @throws IOException if an I/O error occurs while trying to close the
     *             connection.
     */
    public void close() throws IOException;

    /**
     * Get the local address of this datagram connection.
     *
     * @return local address of this datagram connection.
     * @throws IOException if this connection is closed.
     */
    public String getLocalAddress() throws IOException;

    /**
     * Returns the port number on the local host to which this socket is bound.
     *
     * @return port number on the local host to which this socket is bound.
     * @throws IOException if this connection is closed.
     */
    public int getLocalPort() throws IOException;

    /**
     * Open the datagram connection.
     *
     * @throws IOException if an I/O error occurs while opening.
     */
    public void open() throws IOException;

    /**
     * Open the datagram connection on the given port.
     *
     * @param port the port to use.
     * @throws IOException if an I/O error occurs while opening.
     */
    public void open(int port) throws IOException;

    /**
     * Receive a byte array data from the datagram connection.
     *
     * @return the byte array datagram received from the socket.
     * @throws IOException if an I/O error occurs on receiving data.
     */
    public byte[] receive() throws IOException;

    /**
     * Receive a byte array data from the datagram connection with the specified
     * data size.
     *
     * @param dataSize the data size of received byte array.
     * @return the byte array datagram received from the socket.
     * @throws IOException if an I/O error occurs on receiving data.
     */
    public byte[] receive(int dataSize) throws IOException;

    /**
     * Sends a datagram from the socket.
     *
     * @param host destination address
     * @param port destination port number
     * @param data data to be sent out
     * @throws IOException if an I/O error occurs during sending data.
     */
    public void send(String host, int port, byte[] data) throws IOException;

}
