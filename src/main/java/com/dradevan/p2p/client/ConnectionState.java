/*
 * Lists the client's connection phases, each carrying two flags: whether a server connection is
 * open and whether the client currently belongs to a room.
 */
package com.dradevan.p2p.client;

public enum ConnectionState {

    VIRGIN(false, false),
    DISCONNECTED(false, false),
    CONNECTING(false, false),
    CONNECTED_NO_ROOM(true, false),
    CONNECTED_AS_HOST(true, true),
    CONNECTED_AS_CLIENT(true, true),
    ERROR(false, false)
    ;

    public final boolean isConnected;
    public final boolean inRoom;

    private ConnectionState(boolean isConnected, boolean inRoom) {
        this.isConnected = isConnected;
        this.inRoom = inRoom;
    }
}
