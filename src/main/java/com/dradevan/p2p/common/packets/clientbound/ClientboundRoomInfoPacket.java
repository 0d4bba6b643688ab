package com.dradevan.p2p.common.packets.clientbound;

import java.io.Serializable;
import java.util.Base64;

/**
 * Payload for the server to inform the client about the selected room
 *
 * @param token Token which represents the room
 * @param host Whether the client is the host of the room
 * @param open Whether the room is open to other clients
 */
public record ClientboundRoomInfoPacket(byte[] token, boolean host, boolean open) implements Serializable {

    /**
     * A record's default toString prints the array reference, so the token is written as Base64 to
     * show its bytes.
     */
    @Override
    public String toString() {
        return "ClientboundRoomInfoPacket[" +
            "token=\"" + Base64.getEncoder().encodeToString(this.token) + "\"" + ", " +
            "host=" + this.host + ", " +
            "open=" + this.open + ']';
    }

}
