// Stand-in for Velocity's API
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * Carries no login status, unlike Velocity's.
 */
public record DisconnectEvent(Player player) {
    public Player getPlayer() {
        return player;
    }
}
