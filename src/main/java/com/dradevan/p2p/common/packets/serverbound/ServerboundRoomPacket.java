package com.dradevan.p2p.common.packets.serverbound;

import java.io.Serializable;

/**
 * Payload for the client to inform the server about the room
 *
 * @param action Room action the client wants to do
 * @param token Token of the specific room
 */
public record ServerboundRoomPacket(ServerboundRoomPacket.RoomAction action, byte[] token) implements Serializable {

    // Enum

    /**
     * Room action the client wants to do
     */
    public enum RoomAction { JOIN, CREATE, LEAVE }

}
