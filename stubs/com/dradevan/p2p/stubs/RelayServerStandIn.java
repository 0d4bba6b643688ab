/*
 * Stand-in for the relay server, which is not part of this library. A small working replacement
 * written from what DradevanP2PClientImpl sends and expects, for the tests and the example: it
 * hosts rooms by token and forwards packets between the members of a room. It is not the real
 * relay server.
 */
package com.dradevan.p2p.stubs;

import com.dradevan.p2p.common.BiDirectionalMap;
import com.dradevan.p2p.common.Packet;
import com.dradevan.p2p.common.Version;
import com.dradevan.p2p.common.packets.clientbound.ClientboundDisconnectPacket;
import com.dradevan.p2p.common.packets.clientbound.ClientboundRoomInfoPacket;
import com.dradevan.p2p.common.packets.clientbound.ClientboundServerInfoPacket;
import com.dradevan.p2p.common.packets.serverbound.ServerboundDisconnectPacket;
import com.dradevan.p2p.common.packets.serverbound.ServerboundRoomPacket;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class RelayServerStandIn {

    // Variables

    /** Protocol version announced to new connections */
    public Version protocolVersion = Version.CURRENT_PROTOCOL;

    private final int roomTokenBytes = 16;
    private final int clientTokenBytes = 16;
    private final SecureRandom random = new SecureRandom();
    private final SSLServerSocket serverSocket;
    private final List<Connection> connections = new ArrayList<>();
    /** Room token, in Base64, of each connection inside a room */
    private final BiDirectionalMap<Connection, String> rooms = new BiDirectionalMap<>();

    // Constructors

    /**
     * Listens with TLS on localhost at once.
     *
     * @param port Port to listen on, 0 for a free one
     * @param keyStorePath PKCS12 keystore with the key for localhost
     * @param password Password of the keystore
     */
    public RelayServerStandIn(int port, String keyStorePath, String password) throws IOException, GeneralSecurityException {
        var keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(KeyStore.getInstance(new File(keyStorePath), password.toCharArray()), password.toCharArray());
        var context = SSLContext.getInstance("TLS");
        context.init(keyManagerFactory.getKeyManagers(), null, null);
        this.serverSocket = (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(port, 50, InetAddress.getByName("localhost"));
        new Thread(this::acceptConnections, "relay-stand-in").start();
    }

    // Methods

    public static void main(String[] args) throws Exception {
        var server = new RelayServerStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Relay stand-in listening on localhost:" + server.getPort());
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    /**
     * Sends a disconnect packet to every connected client, then closes all connections.
     */
    public void stop() {
        try {
            this.serverSocket.close();
        } catch (IOException e) {
        }
        List<Connection> open;
        synchronized (this.connections) {
            open = new ArrayList<>(this.connections);
        }
        for (var connection : open) {
            connection.send(new Packet(null, new ClientboundDisconnectPacket()));
            connection.close();
        }
    }

    private void acceptConnections() {
        try {
            while (true)
                new Connection(this.serverSocket.accept()).start();
        } catch (IOException e) {
            // The server socket was closed by stop()
        }
    }

    private ClientboundRoomInfoPacket handleRoomPacket(Connection sender, ServerboundRoomPacket packet) {
        synchronized (this.rooms) {
            switch (packet.action()) {
                case CREATE:
                    var token = new byte[this.roomTokenBytes];
                    this.random.nextBytes(token);
                    this.rooms.put(sender, Base64.getEncoder().encodeToString(token));
                    return new ClientboundRoomInfoPacket(token, true, true);
                case JOIN:
                    var room = Base64.getEncoder().encodeToString(packet.token());
                    if (!this.rooms.containsValue(room))
                        return new ClientboundRoomInfoPacket(packet.token(), false, false);
                    this.rooms.put(sender, room);
                    return new ClientboundRoomInfoPacket(packet.token(), false, true);
                default:
                    this.rooms.remove(sender);
                    return new ClientboundRoomInfoPacket(new byte[this.roomTokenBytes], false, false);
            }
        }
    }

    private void forward(Connection sender, Packet packet) {
        List<Connection> members;
        synchronized (this.rooms) {
            var room = this.rooms.get(sender);
            if (room == null)
                return;
            members = this.rooms.getKeysWithValue(room);
        }
        for (var member : members)
            if (member != sender)
                member.send(packet);
    }

    // Connection

    private class Connection extends Thread {

        private final Socket socket;
        private ObjectOutputStream output;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                this.output = new ObjectOutputStream(this.socket.getOutputStream());
                this.send(new Packet(null, new ClientboundServerInfoPacket(Version.CURRENT_APPLICATION,
                    RelayServerStandIn.this.protocolVersion, RelayServerStandIn.this.roomTokenBytes,
                    RelayServerStandIn.this.clientTokenBytes)));
                synchronized (RelayServerStandIn.this.connections) {
                    RelayServerStandIn.this.connections.add(this);
                }
                var input = new ObjectInputStream(this.socket.getInputStream());
                while (true) {
                    var packet = (Packet) input.readObject();
                    if (packet.payload() instanceof ServerboundDisconnectPacket)
                        break;
                    if (packet.payload() instanceof ServerboundRoomPacket roomPacket)
                        this.send(new Packet(null, RelayServerStandIn.this.handleRoomPacket(this, roomPacket)));
                    else
                        RelayServerStandIn.this.forward(this, packet);
                }
            } catch (IOException | ClassNotFoundException e) {
                // The client went away, or stop() closed the connection
            }
            synchronized (RelayServerStandIn.this.rooms) {
                RelayServerStandIn.this.rooms.remove(this);
            }
            synchronized (RelayServerStandIn.this.connections) {
                RelayServerStandIn.this.connections.remove(this);
            }
            this.close();
        }

        synchronized void send(Packet packet) {
            try {
                this.output.writeObject(packet);
                this.output.flush();
            } catch (IOException e) {
                // The reading side of this connection sees the failure and drops it
            }
        }

        void close() {
            try {
                this.socket.close();
            } catch (IOException e) {
            }
        }

    }

}
