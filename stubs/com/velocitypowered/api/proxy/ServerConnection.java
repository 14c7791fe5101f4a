// Stand-in for Velocity's API: a player's link to their backend server
package com.velocitypowered.api.proxy;

public record ServerConnection(String serverName) {
    public ServerInfo getServerInfo() {
        return new ServerInfo(serverName);
    }

    public record ServerInfo(String name) {
        public String getName() {
            return name;
        }
    }
}
