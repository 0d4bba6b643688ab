/*
 * Implements the client over a TLS socket carrying Java object streams. connect opens the socket
 * and starts a ReceiverThread that reads Packet objects; channel-less payloads go to handlers that
 * update state, room token and server versions, then the packet is stored as lastPacket, passed to
 * the listener and any subscriber, and waiters on lock are notified. Room operations clear
 * lastPacket, send a ServerboundRoomPacket, block in awaitPacket until a reply of the expected
 * class arrives or PACKET_TIMEOUT_MS passes, then check the state the handler set.
 */
package com.dradevan.p2p.client;

import com.dradevan.p2p.common.Packet;
import com.dradevan.p2p.common.Version;
import com.dradevan.p2p.common.packets.NullPacket;
import com.dradevan.p2p.common.packets.clientbound.ClientboundDisconnectPacket;
import com.dradevan.p2p.common.packets.clientbound.ClientboundRoomInfoPacket;
import com.dradevan.p2p.common.packets.clientbound.ClientboundServerInfoPacket;
import com.dradevan.p2p.common.packets.serverbound.ServerboundDisconnectPacket;
import com.dradevan.p2p.common.packets.serverbound.ServerboundRoomPacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.rmi.MarshalledObject;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class DradevanP2PClientImpl implements DradevanP2PClient {

    /**
     * Monitor used only for awaitPacket's timed wait and the receiver thread's notifyAll after
     * each read.
     */
    protected final Object lock = new Object();

    protected ConnectionState state = ConnectionState.VIRGIN;
    protected SSLSocket socket;
    protected ObjectOutputStream output;
    protected ObjectInputStream input;
    protected ReceiverThread receiverThread = new ReceiverThread();
    protected byte[] roomToken;
    /**
     * Token length announced by the server's info packet; it sizes the zero-filled token kept
     * after leaving a room and is the minimum length getRoomToken accepts.
     */
    protected int roomTokenBytes;
    protected Version serverApplicationVersion;
    protected Version serverProtocolVersion;
    /**
     * Receives every packet's channel and unwrapped payload; the no-op default makes onReceive
     * optional, and a later onReceive replaces the earlier listener.
     */
    protected BiConsumer<CharSequence, Object> inboundPacketListener = (c, p) -> {};
    protected Map<String, Consumer<Object>> subscriptions = Collections.synchronizedMap(new HashMap<>());
    protected Packet lastPacket = new Packet(null, null);

    public static int PACKET_TIMEOUT_MS = 10_000;

    @Override
    public DradevanP2PClient connectAsync(String host, int port) {
        if (host == null)
            throw new IllegalArgumentException(illegalCall("connectAsync", "host is null"));
        if (port < 0)
            throw new IllegalArgumentException(illegalCall("connectAsync", "port is negative"));
        // State becomes CONNECTING before the thread starts, so callers polling getState see
        // progress at once; failures inside the thread are only logged, and connect leaves the
        // state at ERROR.
        this.state = ConnectionState.CONNECTING;
        new Thread(() -> {
            try {
                this.connect(host, port);
            } catch (IOException e) {
                e.printStackTrace(DradevanP2PClient._logger());
            }
        }).start();
        return this;
    }

    @Override
    public DradevanP2PClient connect(String host, int port) throws IOException {
        if (host == null)
            throw new IllegalArgumentException(illegalCall("connect", "host is null"));
        if (port < 0)
            throw new IllegalArgumentException(illegalCall("connect", "port is negative"));
        this.state = ConnectionState.CONNECTING;
        // Cleared so a server info packet from an earlier connection cannot satisfy the await
        // below.
        this.lastPacket = null;
        try {
            this.socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
            this.output = new ObjectOutputStream(socket.getOutputStream());
            // ObjectInputStream's constructor reads the server's stream header, so this line
            // blocks until the server has written it.
            this.input = new ObjectInputStream(socket.getInputStream());
            // Must be a connected state before the receiver starts, because its loop runs only
            // while isConnected is true.
            this.state = ConnectionState.CONNECTED_NO_ROOM;
            this.receiverThread = new ReceiverThread();
            this.receiverThread.start();
            // connect returns only after the server info packet has been handled; a timeout throws
            // an IOException, which the catch below turns into ERROR and a closed socket.
            this.awaitPacket(ClientboundServerInfoPacket.class);
        } catch (IOException e) {
            this.state = ConnectionState.ERROR;
            if (this.socket != null)
                this.socket.close();
            throw e;
        }
        return this;
    }

    @Override
    public void disconnect() {
        try {
            if (this.isConnected())
                this.sendToServer(new ServerboundDisconnectPacket());
        } catch (Exception e) {
        }
        // Set before the streams are closed so the receiver thread, whose blocked read then fails,
        // sees it is no longer connected and leaves its loop without logging an error.
        this.state = ConnectionState.DISCONNECTED;
        try {
            this.input.close();
            this.output.flush();
            this.output.close();
            this.socket.close();
        } catch (Exception e) {
            this.input = null;
            this.output = null;
            this.socket = null;
        }
    }

    @Override
    public ConnectionState getState() {
        return this.state;
    }

    @Override
    public byte[] getRoomToken() {
        if (!this.isInRoom())
            throw new IllegalStateException(illegalCall("getRoomToken", "not currently in a room"));
        // Example: if the server announced 16 token bytes, a stored token of 8 bytes is rejected
        // with an IllegalStateException rather than returned.
        if (this.roomToken == null || this.roomToken.length < this.roomTokenBytes)
            throw unexpectedValue("roomToken", this.roomToken, "any byte[] with length " + this.roomTokenBytes);
        return this.roomToken;
    }

    @Override
    public DradevanP2PClient joinRoom(byte[] token) throws IOException {
        if (!this.isConnected())
            throw new IllegalStateException(illegalCall("joinRoom", "not connected to a server"));
        if (token == null)
            throw new IllegalArgumentException(illegalCall("joinRoom", "token is null"));
        // Clearing lastPacket stops an earlier room info reply from ending the wait immediately.
        this.lastPacket = null;
        this.sendToServer(new ServerboundRoomPacket(ServerboundRoomPacket.RoomAction.JOIN, token));
        this.awaitPacket(ClientboundRoomInfoPacket.class);
        // The reply's handler has already set state; anything other than CONNECTED_AS_CLIENT, such
        // as CONNECTED_NO_ROOM from a closed-room reply, is reported as an unexpected value.
        if (this.state != ConnectionState.CONNECTED_AS_CLIENT)
            throw unexpectedValue("state", this.state, ConnectionState.CONNECTED_AS_CLIENT);
        return this;
    }

    @Override
    public DradevanP2PClient joinRoomSilentFail(byte[] token) {
        // Any failure, including a timeout or a wrong state, is swallowed; callers learn the
        // outcome only through getState or isInRoom.
        try {
            this.joinRoom(token);
        } catch (Exception e) {
        }
        return this;
    }

    @Override
    public DradevanP2PClient createRoom() throws IOException {
        if (!this.isConnected())
            throw new IllegalStateException(illegalCall("createRoom", "not connected to a server"));
        this.lastPacket = null;
        this.sendToServer(new ServerboundRoomPacket(ServerboundRoomPacket.RoomAction.CREATE, new byte[0]));
        this.awaitPacket(ClientboundRoomInfoPacket.class);
        if (this.state != ConnectionState.CONNECTED_AS_HOST)
            throw unexpectedValue("state", this.state, ConnectionState.CONNECTED_AS_HOST);
        return this;
    }

    @Override
    public DradevanP2PClient createRoomSilentFail() {
        try {
            this.createRoom();
        } catch (Exception e) {
        }
        return this;
    }

    @Override
    public void leaveRoom() throws IOException {
        if (!this.isInRoom())
            throw new IllegalStateException(illegalCall("leaveRoom", "not currently inside a room."));
        this.lastPacket = null;
        this.sendToServer(new ServerboundRoomPacket(ServerboundRoomPacket.RoomAction.LEAVE, new byte[0]));
        this.awaitPacket(ClientboundRoomInfoPacket.class);
        if (this.state != ConnectionState.CONNECTED_NO_ROOM)
            throw unexpectedValue("state", this.state, ConnectionState.CONNECTED_NO_ROOM);
    }

    @Override
    public void leaveRoomSilentFail() {
        try {
            this.leaveRoom();
        } catch (Exception e) {
        }
    }

    @Override
    public void sendToServer(Serializable payload) throws IOException {
        if (!this.isConnected())
            throw new IllegalStateException(illegalCall("sendSimple", "not connected to a server"));
        this.output.writeObject(new Packet(null, payload));
        this.output.flush();
    }

    @Override
    public void send(CharSequence channel, Serializable payload) throws IOException {
        if (!this.isConnected())
            throw new IllegalStateException(illegalCall("send", "not connected to a server"));
        if (channel == null)
            throw new IllegalStateException(illegalCall("send", "channel is null"));
        // A null payload is replaced by a NullPacket instance, so receivers get that object rather
        // than null.
        if (payload == null)
            payload = new NullPacket();
        // MarshalledObject serializes the payload at construction and deserializes it only on
        // get(), which the receiving thread calls before delivery.
        this.output.writeObject(new Packet(channel.toString(), new MarshalledObject<Serializable>(payload)));
        this.output.flush();
    }

    public void onReceive(BiConsumer<CharSequence, Object> listener) {
        this.inboundPacketListener = listener;
    }

    @Override
    public void subscribe(CharSequence channel, Consumer<Object> handler) {
        // Keyed by the channel's string form; subscribing again to the same channel replaces the
        // earlier handler, and a null channel throws NullPointerException.
        this.subscriptions.put(channel.toString(), handler);
    }

    public Version getServerAppVersion() {
        return this.serverApplicationVersion;
    }

    public Version getServerProtoVersion() {
        return this.serverProtocolVersion;
    }

    public int getRoomTokenBytes() {
        return this.roomTokenBytes;
    }

    public InputStream getInputStream() {
        return this.input;
    }

    public OutputStream getOutputStream() {
        return this.output;
    }

    /**
     * Reports the payload's runtime class, or Void.class when nothing is stored; channel packets
     * report MarshalledObject, so they never satisfy a wait for a control packet class.
     */
    protected Class<?> lastPacketClass() {
        if (this.lastPacket == null || this.lastPacket.payload() == null)
            return Void.class;
        return this.lastPacket.payload().getClass();
    }

    protected static String illegalCall(String method, String message) {
        return String.format("Illegal call to DradevanP2PClient#%s: %s", method, message);
    }

    protected static IllegalStateException unexpectedValue(String field, Object value, Object expected) {
        var builder = new StringBuilder("Unexpected value");
        if (field != null)
            builder.append(" for field '").append(field).append('\'');
        if (value != null)
            builder.append(": ").append(value);
        if (expected != null)
            builder.append(" expected: ").append(expected);
        return new IllegalStateException(builder.toString());
    }

    protected static IOException noResponse() {
        return new IOException("Server did not respond within " + PACKET_TIMEOUT_MS + "ms");
    }

    /**
     * Waits on lock in slices bounded by the remaining time: with the 10,000 ms default and 4,000
     * ms already gone, the next wait lasts at most 6,000 ms. The test uses !=, so only that exact
     * class, not a subclass, ends the wait; if it is still missing when time runs out, an
     * IOException is thrown.
     */
    public void awaitPacket(Class<?> packetType) throws IOException {
        final var before = System.currentTimeMillis();
        synchronized (this.lock) {
            try {
                while (packetType != this.lastPacketClass() && (System.currentTimeMillis() - before < PACKET_TIMEOUT_MS)) {
                    this.lock.wait(PACKET_TIMEOUT_MS - (System.currentTimeMillis() - before));
                }
            } catch (InterruptedException e) {
                throw new IOException("There was an error while awaiting a response from server.", e);
            }
        }
        if (packetType != this.lastPacketClass())
            throw noResponse();
    }

    protected void internalRoutePacket(Object payload) {
        if (payload instanceof ClientboundServerInfoPacket)
            this.handleServerInfoPacket((ClientboundServerInfoPacket) payload);
        if (payload instanceof ClientboundRoomInfoPacket)
            this.handleRoomInfoPacket((ClientboundRoomInfoPacket) payload);
        if (payload instanceof ClientboundDisconnectPacket)
            this.handleDisconnectPacket((ClientboundDisconnectPacket) payload);
    }

    protected void handleServerInfoPacket(ClientboundServerInfoPacket packet) {
        // On a mismatch the connection is closed and state forced to ERROR after disconnect set
        // DISCONNECTED; the server's versions and token size are still recorded below.
        if (!Version.CURRENT_PROTOCOL.matches(packet.protocolVersion(), true, true, false)) {
            this.disconnect();
            this.state = ConnectionState.ERROR;
            DradevanP2PClient._log("Protocol-Version not matching with server! You: " + Version.CURRENT_PROTOCOL + ", Server: " + packet.protocolVersion());
        }
        this.serverApplicationVersion = packet.applicationVersion();
        this.serverProtocolVersion = packet.protocolVersion();
        this.roomTokenBytes = packet.roomTokenBytes();
    }

    protected void handleRoomInfoPacket(ClientboundRoomInfoPacket packet) {
        // A closed room resets state and replaces the token with a zero-filled array of the
        // announced length.
        if (!packet.open()) {
            this.state = ConnectionState.CONNECTED_NO_ROOM;
            this.roomToken = new byte[this.roomTokenBytes];
            return;
        }
        this.state = packet.host() ? ConnectionState.CONNECTED_AS_HOST : ConnectionState.CONNECTED_AS_CLIENT;
        this.roomToken = packet.token();
    }

    protected void handleDisconnectPacket(ClientboundDisconnectPacket packet) {
        this.roomToken = new byte[this.roomTokenBytes];
        // Set before closing so the receiver loop, whose next read fails, breaks out instead of
        // reporting an error.
        this.state = ConnectionState.DISCONNECTED;
        try {
            this.input.close();
            this.output.close();
            this.socket.close();
        } catch (IOException e) {
            this.input = null;
            this.output = null;
            this.socket = null;
        }
    }

    /**
     * Reads objects until the client stops being connected; each pass ends with notifyAll on lock
     * so awaitPacket re-checks lastPacket.
     */
    protected class ReceiverThread extends Thread {

        @Override
        public void run() {
            while (DradevanP2PClientImpl.this.isConnected()) {
                try {
                    var data = DradevanP2PClientImpl.this.input.readObject();
                    if (data instanceof Packet) {
                        var packet = (Packet) data;
                        // Control packets are routed first, so state and token are already updated
                        // when lastPacket is set and the waiting caller wakes.
                        if (packet.channel() == null || packet.channel().length() == 0)
                            DradevanP2PClientImpl.this.internalRoutePacket(packet.payload());
                        DradevanP2PClientImpl.this.lastPacket = packet;
                        Object payload = packet.payload();
                        if (packet.payload() instanceof MarshalledObject<?>)
                            payload = ((MarshalledObject<?>) packet.payload()).get();
                        // Each packet goes to the general listener first and then, when a handler
                        // is registered under its exact channel, to that subscriber, both with the
                        // unwrapped payload.
                        DradevanP2PClientImpl.this.inboundPacketListener.accept(packet.channel(), payload);
                        if (DradevanP2PClientImpl.this.subscriptions.containsKey(packet.channel()))
                            DradevanP2PClientImpl.this.subscriptions.get(packet.channel()).accept(payload);
                    }

                } catch (IOException e) {
                    // A read failure after disconnect is expected and just ends the loop;
                    // otherwise the error is logged and the client closed with state ERROR, which
                    // also ends the loop.
                    if (!DradevanP2PClientImpl.this.isConnected())
                        break;
                    DradevanP2PClient._log("A communication error occured.");
                    e.printStackTrace(DradevanP2PClient._logger());
                    DradevanP2PClientImpl.this.disconnect();
                    DradevanP2PClientImpl.this.state = ConnectionState.ERROR;
                } catch (ClassNotFoundException e) {
                    DradevanP2PClient._log("Received unparsable packet. Class was not found on client!");
                    e.printStackTrace(DradevanP2PClient._logger());
                    DradevanP2PClientImpl.this.disconnect();
                    DradevanP2PClientImpl.this.state = ConnectionState.ERROR;
                }
                synchronized (DradevanP2PClientImpl.this.lock) {
                    DradevanP2PClientImpl.this.lock.notifyAll();
                }
            }
        }

    }

}
