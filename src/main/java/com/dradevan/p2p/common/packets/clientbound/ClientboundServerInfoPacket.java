package com.dradevan.p2p.common.packets.clientbound;

import com.dradevan.p2p.common.Version;

import java.io.Serializable;

/**
 * Payload for the server to inform the client about the server versions and the token sizes
 *
 * @param applicationVersion Application version of the server
 * @param protocolVersion Protocol version of the server
 * @param roomTokenBytes Amount of bytes which constitute a room token
 * @param clientTokenBytes Amount of bytes which constitute a client token
 */
public record ClientboundServerInfoPacket(Version applicationVersion, Version protocolVersion, int roomTokenBytes,
                                          int clientTokenBytes) implements Serializable {}
