package com.dradevan.p2p.common.packets.serverbound;

import java.io.Serializable;

/**
 * Empty packet. By sending this packet the client notices to disconnect
 */
public record ServerboundDisconnectPacket() implements Serializable {}
