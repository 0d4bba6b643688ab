/*
 * Declares the client API: connecting to a server, creating, joining and leaving rooms identified
 * by a byte token, sending serializable payloads on named channels and subscribing to them. Static
 * factories build a DradevanP2PClientImpl and chain connect with createRoom or joinRoom, returning
 * null after logging on any failure. A single logger wrapper shared by every client receives
 * diagnostic text and stack traces; it discards output until useSystemErrorLogger installs a
 * writer over System.err.
 */
package com.dradevan.p2p.client;

import com.dradevan.p2p.common.Wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.util.function.Consumer;

public interface DradevanP2PClient {

    /**
     * Sets JVM-wide properties, so it affects every later TLS connection made through the default
     * socket factory; the default SSL context reads them when it is first created, so call this
     * before the first connect.
     */
    public static void setTrustStore(String filePath, String password) {
        System.setProperty("javax.net.ssl.trustStore", filePath);
        System.setProperty("javax.net.ssl.trustStorePassword", password);
    }

    public DradevanP2PClient connectAsync(String host, int port) throws IllegalArgumentException, IOException;
    public DradevanP2PClient connect(String host, int port) throws IllegalArgumentException, IOException;
    public void disconnect();
    public ConnectionState getState();
    /**
     * Both flags come straight from the ConnectionState constants; CONNECTING, for example,
     * reports false for both.
     */
    public default boolean isConnected() {
        return getState().isConnected;
    }
    public default boolean isInRoom() {
        return getState().inRoom;
    }

    public DradevanP2PClient joinRoom(byte[] token) throws IllegalStateException, IllegalArgumentException, IOException;
    public DradevanP2PClient joinRoomSilentFail(byte[] token);
    public DradevanP2PClient createRoom() throws IllegalStateException, IOException;
    public DradevanP2PClient createRoomSilentFail();
    public void leaveRoom() throws IllegalStateException, IOException;
    public void leaveRoomSilentFail();
    public byte[] getRoomToken() throws IllegalStateException;

    @Deprecated
    public void sendToServer(Serializable payload) throws IOException, IllegalStateException, IllegalArgumentException;
    public void send(CharSequence channel, Serializable payload) throws IOException, IllegalStateException, IllegalArgumentException;
    public void subscribe(CharSequence channel, Consumer<Object> handler);

    public @Deprecated InputStream getInputStream();
    public @Deprecated OutputStream getOutputStream();

    public void awaitPacket(Class<?> packetType) throws IOException;

    public static DradevanP2PClient create() {
        return new DradevanP2PClientImpl();
    }

    public static DradevanP2PClient create(String host, int port) {
        try {
            return new DradevanP2PClientImpl().connect(host, port);
        } catch(Exception e) {
            e.printStackTrace(_logger());
            return null;
        }
    }

    public static DradevanP2PClient createAndHostRoom(String host, int port) {
        var client = new DradevanP2PClientImpl();
        try {
            // If connect succeeds but createRoom then fails, the catch still disconnects the
            // half-set-up client before returning null.
            return client.connect(host, port).createRoom();
        } catch(Exception e) {
            e.printStackTrace(_logger());
            client.disconnect();
            return null;
        }
    }

    public static DradevanP2PClient createAndjoinRoom(String host, int port, byte[] token) {
        var client = new DradevanP2PClientImpl();
        try {
            return client.connect(host, port).joinRoom(token);
        } catch(Exception e) {
            e.printStackTrace(_logger());
            client.disconnect();
            return null;
        }
    }

    /**
     * Interface fields are implicitly static and final, so this one wrapper is shared by all
     * clients; only the writer it holds is swapped.
     */
    static Wrapper<PrintWriter> logger = new Wrapper<>();
    static void _log(Object out) {
        _log(out, true, true);
    }
    static void _log(Object out, boolean newLine) {
        _log(out, newLine, true);
    }
    /**
     * Writes only when the wrapper holds a writer, and swallows any exception so logging never
     * disturbs the caller.
     */
    static void _log(Object out, boolean newLine, boolean flush) {
        try {
            if (logger.hasValue()) {
                logger.value.write(out + (newLine ? "\n" : ""));
                if (flush)
                    logger.value.flush();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lazily installs a discarding writer so printStackTrace always has a target; stack traces are
     * therefore dropped unless a real writer was set first.
     */
    static PrintWriter _logger() {
        if (logger.isEmpty())
            logger.value = new PrintWriter(Writer.nullWriter());
        return logger.value;
    }

    static void useSystemErrorLogger() {
        logger.value = new PrintWriter(System.err, true);
    }

    static void disableLogger() {
        logger.value = new PrintWriter(Writer.nullWriter());
    }

}
