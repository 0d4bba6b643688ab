/*
 * Tests the client against a RelayServerStandIn started once for the whole class, which shares its
 * keystore file with the client's trust store. Each test makes its own clients through the static
 * helpers, which cast to DradevanP2PClientImpl to reach internals such as receiverThread,
 * awaitPacket and PACKET_TIMEOUT_MS. Some tests change static state (the logger,
 * PACKET_TIMEOUT_MS, System.err) and put it back in a finally block, because that state is seen by
 * every other test. awaitState polls so that background work has about 10 seconds to reach a
 * state.
 */
package com.dradevan.p2p.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradevan.p2p.common.Version;
import com.dradevan.p2p.common.packets.NullPacket;
import com.dradevan.p2p.common.packets.clientbound.ClientboundDisconnectPacket;
import com.dradevan.p2p.stubs.RelayServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the client against the relay stand-in of stubs/, one test a job of shared/JOBS.md.
 */
class DradevanP2PClientTest {

    // Setup

    static final String KEYSTORE = "stubs/localhost.p12";
    static final String PASSWORD = "changeit";
    static RelayServerStandIn relay;

    @BeforeAll
    static void startRelay() throws Exception {
        // The trust store is the same file the relay takes its key from, so the client's trust
        // store holds the relay's own certificate.
        DradevanP2PClient.setTrustStore(KEYSTORE, PASSWORD);
        // Port 0 makes the system pick a free port, which the helpers read back through getPort.
        relay = new RelayServerStandIn(0, KEYSTORE, PASSWORD);
    }

    @AfterAll
    static void stopRelay() {
        relay.stop();
    }

    /**
     * The create variants return null when the connect fails (see
     * connectRefusesBadArgumentsAndAbsentServer), so these helpers give null if the relay cannot
     * be reached.
     */
    static DradevanP2PClientImpl connect() {
        return (DradevanP2PClientImpl) DradevanP2PClient.create("localhost", relay.getPort());
    }

    static DradevanP2PClientImpl host() {
        return (DradevanP2PClientImpl) DradevanP2PClient.createAndHostRoom("localhost", relay.getPort());
    }

    /**
     * Joins the room of the given host by its token, so the host must already be in a room.
     */
    static DradevanP2PClientImpl guest(DradevanP2PClient host) {
        return (DradevanP2PClientImpl) DradevanP2PClient.createAndjoinRoom("localhost", relay.getPort(), host.getRoomToken());
    }

    /**
     * Checks up to 100 times with 100 ms sleeps, about 10 seconds, then asserts. A state that is
     * never reached fails with the last state seen rather than hanging.
     */
    static void awaitState(DradevanP2PClient client, ConnectionState expected) throws InterruptedException {
        for (int i = 0; i < 100 && client.getState() != expected; i++)
            Thread.sleep(100);
        assertEquals(expected, client.getState());
    }

    /**
     * Binds port 0 to learn a free port number and closes the socket again, so connecting to that
     * port finds no listener unless another process takes it in the meantime.
     */
    static int freePort() throws IOException {
        try (var socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // Jobs

    @Test
    void connectShakesHandsOverTls() throws Exception {
        // connect returns the client it was called on, so create() and connect chain into one
        // expression.
        var client = (DradevanP2PClientImpl) DradevanP2PClient.create().connect("localhost", relay.getPort());
        assertEquals(ConnectionState.CONNECTED_NO_ROOM, client.getState());
        assertTrue(client.isConnected());
        assertEquals(Version.CURRENT_APPLICATION, client.getServerAppVersion());
        assertEquals(Version.CURRENT_PROTOCOL, client.getServerProtoVersion());
        assertEquals(16, client.getRoomTokenBytes());
        // Many connects in a row, none timing out
        for (int i = 0; i < 50; i++) {
            var next = connect();
            assertEquals(16, next.getRoomTokenBytes());
            next.disconnect();
        }
    }

    @Test
    void connectRefusesBadArgumentsAndAbsentServer() throws Exception {
        // A null host and a negative port are both refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> DradevanP2PClient.create().connect(null, relay.getPort()));
        assertThrows(IllegalArgumentException.class, () -> DradevanP2PClient.create().connect("localhost", -1));
        var port = freePort();
        // With no listener on the port, connect throws IOException, while create with host and
        // port returns null for the same failure.
        assertThrows(IOException.class, () -> DradevanP2PClient.create().connect("localhost", port));
        assertNull(DradevanP2PClient.create("localhost", port));
    }

    @Test
    void connectAsyncReturnsAtOnceAndConnects() throws Exception {
        var client = DradevanP2PClient.create().connectAsync("localhost", relay.getPort());
        // connectAsync returns before the connection is made, so the state read at once is still
        // CONNECTING.
        assertEquals(ConnectionState.CONNECTING, client.getState());
        awaitState(client, ConnectionState.CONNECTED_NO_ROOM);
        // A failed background connect ends in ERROR
        awaitState(DradevanP2PClient.create().connectAsync("localhost", freePort()), ConnectionState.ERROR);
    }

    @Test
    void serverOfAnotherProtocolIsRefused() throws Exception {
        var log = new StringWriter();
        // The static logger is redirected into a StringWriter so the mismatch message can be
        // checked, and it is restored in the finally block.
        var previous = DradevanP2PClient.logger.value;
        DradevanP2PClient.logger.value = new PrintWriter(log);
        var other = new RelayServerStandIn(0, KEYSTORE, PASSWORD);
        var current = Version.CURRENT_PROTOCOL;
        try {
            // Raising only the minor part of the announced protocol is enough for the client to
            // end in ERROR. connect does not throw here, so the state is awaited.
            other.protocolVersion = new Version(current.mayor(), current.minor() + 1, current.bugfix(), current.isBeta());
            var client = DradevanP2PClient.create().connect("localhost", other.getPort());
            awaitState(client, ConnectionState.ERROR);
            assertTrue(log.toString().contains("Protocol-Version not matching with server!"));
            // The bugfix part is not compared
            other.protocolVersion = new Version(current.mayor(), current.minor(), current.bugfix() + 1, current.isBeta());
            var matching = DradevanP2PClient.create().connect("localhost", other.getPort());
            assertEquals(ConnectionState.CONNECTED_NO_ROOM, matching.getState());
            // Connecting again waits for the new server's info
            matching.disconnect();
            other.protocolVersion = new Version(current.mayor() + 1, current.minor(), current.bugfix(), current.isBeta());
            matching.connect("localhost", other.getPort());
            assertEquals(ConnectionState.ERROR, matching.getState());
        } finally {
            DradevanP2PClient.logger.value = previous;
            other.stop();
        }
    }

    @Test
    void hostsRoom() throws Exception {
        var client = connect();
        // Before any room exists, asking for the token throws IllegalStateException.
        assertThrows(IllegalStateException.class, client::getRoomToken);
        assertSame(client, client.createRoom());
        assertEquals(ConnectionState.CONNECTED_AS_HOST, client.getState());
        assertTrue(client.isInRoom());
        assertEquals(client.getRoomTokenBytes(), client.getRoomToken().length);
        assertEquals(ConnectionState.CONNECTED_AS_HOST, host().getState());
        assertEquals(ConnectionState.CONNECTED_AS_HOST, connect().createRoomSilentFail().getState());
        // A client that was created but never connected cannot create a room.
        assertThrows(IllegalStateException.class, () -> DradevanP2PClient.create().createRoom());
    }

    @Test
    void joinsRoomByToken() throws Exception {
        var host = host();
        var client = connect();
        assertSame(client, client.joinRoom(host.getRoomToken()));
        assertEquals(ConnectionState.CONNECTED_AS_CLIENT, client.getState());
        assertEquals(ConnectionState.CONNECTED_AS_CLIENT, guest(host).getState());
        assertEquals(ConnectionState.CONNECTED_AS_CLIENT, connect().joinRoomSilentFail(host.getRoomToken()).getState());

        var stranger = connect();
        assertThrows(IllegalStateException.class, () -> stranger.joinRoom(new byte[16]));
        // A refused join throws and leaves the client outside any room. The silent variant below
        // returns the client instead of throwing, with the same state.
        assertEquals(ConnectionState.CONNECTED_NO_ROOM, stranger.getState());
        var silent = connect();
        assertSame(silent, silent.joinRoomSilentFail(new byte[16]));
        assertEquals(ConnectionState.CONNECTED_NO_ROOM, silent.getState());
        // A null token is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> connect().joinRoom(null));
    }

    @Test
    void channelMessagesReachOtherRoomMembers() throws Exception {
        var host = host();
        var guest = guest(host);
        // The subscribe handler gets only the payload, while the onReceive listener gets the
        // channel and the payload, so both paths are checked for the same message.
        var handled = new LinkedBlockingQueue<Object>();
        var received = new LinkedBlockingQueue<List<Object>>();
        guest.subscribe("chat", handled::add);
        guest.onReceive((channel, payload) -> received.add(Arrays.asList(channel, payload)));

        host.send("chat", "hello");
        // poll with a timeout returns null when nothing arrives, so a lost message fails the
        // assertion after 10 seconds instead of blocking the test.
        assertEquals("hello", handled.poll(10, TimeUnit.SECONDS));
        assertEquals(List.of("chat", "hello"), received.poll(10, TimeUnit.SECONDS));
        host.send("chat", null);
        // A null payload reaches the receiver as a NullPacket, not as null.
        assertEquals(new NullPacket(), handled.poll(10, TimeUnit.SECONDS));
        // A null channel is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> host.send(null, "hello"));

        var timeout = DradevanP2PClientImpl.PACKET_TIMEOUT_MS;
        // The static timeout is lowered so that waiting for a disconnect packet that never comes
        // throws IOException after 200 ms. It is restored in the finally block, since every client
        // reads this static field.
        DradevanP2PClientImpl.PACKET_TIMEOUT_MS = 200;
        try {
            assertThrows(IOException.class, () -> guest.awaitPacket(ClientboundDisconnectPacket.class));
        } finally {
            DradevanP2PClientImpl.PACKET_TIMEOUT_MS = timeout;
        }
    }

    @SuppressWarnings("deprecation")
    @Test
    void rawPayloadsReachOtherMembersWithNoChannel() throws Exception {
        var host = host();
        var guest = guest(host);
        var received = new LinkedBlockingQueue<List<Object>>();
        guest.onReceive((channel, payload) -> received.add(Arrays.asList(channel, payload)));

        host.sendToServer("raw");
        // Waits until the String payload has arrived, so the listener has been called by the time
        // the queue is polled.
        guest.awaitPacket(String.class);
        assertEquals(Arrays.asList(null, "raw"), received.poll(10, TimeUnit.SECONDS));
        assertTrue(host.getInputStream() instanceof ObjectInputStream);
        assertTrue(host.getOutputStream() instanceof ObjectOutputStream);
        // Sending raw data without a connection throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> DradevanP2PClient.create().sendToServer("raw"));
    }

    @Test
    void leavesRoomAndHostsOrJoinsAgain() throws Exception {
        var client = host();
        client.leaveRoom();
        assertEquals(ConnectionState.CONNECTED_NO_ROOM, client.getState());
        assertFalse(client.isInRoom());
        client.createRoom();
        assertEquals(ConnectionState.CONNECTED_AS_HOST, client.getState());
        client.leaveRoomSilentFail();
        assertEquals(ConnectionState.CONNECTED_NO_ROOM, client.getState());
        // A client that has left a room can join another host's room, not only host again.
        client.joinRoom(host().getRoomToken());
        assertEquals(ConnectionState.CONNECTED_AS_CLIENT, client.getState());
        client.leaveRoom();
        // Leaving when not in a room throws IllegalStateException.
        assertThrows(IllegalStateException.class, client::leaveRoom);
    }

    @Test
    void disconnectsByClientOrServer() throws Exception {
        var client = connect();
        client.disconnect();
        // Joining the receiver thread lets its loop finish, so the state checked next is the final
        // one.
        client.receiverThread.join(10_000);
        assertEquals(ConnectionState.DISCONNECTED, client.getState());
        // The same client object can connect again after a disconnect.
        client.connect("localhost", relay.getPort());
        assertEquals(ConnectionState.CONNECTED_NO_ROOM, client.getState());

        var other = new RelayServerStandIn(0, KEYSTORE, PASSWORD);
        var dropped = (DradevanP2PClientImpl) DradevanP2PClient.create("localhost", other.getPort());
        other.stop();
        dropped.receiverThread.join(10_000);
        assertEquals(ConnectionState.DISCONNECTED, dropped.getState());
    }

    @Test
    void systemErrorLoggerShowsStackTraces() throws Exception {
        var systemError = System.err;
        var previous = DradevanP2PClient.logger.value;
        var captured = new ByteArrayOutputStream();
        // The PrintStream flushes on every write (second argument true), so captured holds the
        // output as soon as it is logged.
        System.setErr(new PrintStream(captured, true));
        try {
            // Installed after System.setErr, so the logger writes into captured whether it takes
            // System.err now or on each write.
            DradevanP2PClient.useSystemErrorLogger();
            assertNull(DradevanP2PClient.create("localhost", freePort()));
            assertTrue(captured.toString().contains("java.net.ConnectException"));
            // A line with a tab and "at" followed by a method of the client shows that the whole
            // stack trace is printed, not only the exception message.
            assertTrue(captured.toString().contains("\tat com.dradevan.p2p.client.DradevanP2PClientImpl.connect"));
            captured.reset();
            DradevanP2PClient.disableLogger();
            assertNull(DradevanP2PClient.create("localhost", freePort()));
            // With the logger disabled, the same failure writes nothing at all.
            assertEquals("", captured.toString());
        } finally {
            System.setErr(systemError);
            DradevanP2PClient.logger.value = previous;
        }
    }

}
