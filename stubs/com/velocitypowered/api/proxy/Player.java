// Stand-in for Velocity's API
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public final class Player extends CommandSource {
    private final ServerConnection currentServer;

    public Player(String username, String serverName, Set<String> permissions) {
        super(username, permissions);
        this.currentServer = new ServerConnection(serverName);
    }

    // Offline mode: the same name always has the same id
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
    }

    public String getUsername() {
        return name;
    }

    public Optional<ServerConnection> getCurrentServer() {
        // Always present here, while Velocity returns empty when the player has no server.
        return Optional.of(currentServer);
    }
}
