/*
 * Hands out sockets backed by a blocking NIO SocketChannel: unconnected, for callers that connect
 * them themselves, or already connected to a resolved host and port.
 */
package io.prestosql.jdbc.$internal.client;

import javax.net.SocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class SocketChannelSocketFactory
        extends SocketFactory
{
    @Override
    public Socket createSocket()
            throws IOException
    {
        return SocketChannel.open().socket();
    }

    @Override
    public Socket createSocket(String host, int port)
            throws IOException
    {
        return SocketChannel.open(new InetSocketAddress(host, port)).socket();
    }

    @Override
    public Socket createSocket(InetAddress address, int port)
            throws IOException
    {
        return SocketChannel.open(new InetSocketAddress(address, port)).socket();
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
    {
        // Forms that bind a local address or port throw, so a caller that needs a local bind
        // cannot use this factory.
        throw new UnsupportedOperationException();
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    {
        throw new UnsupportedOperationException();
    }
}
