// Stand-in for Velocity's API
package com.velocitypowered.api.proxy.messages;

public record MinecraftChannelIdentifier(String id) {
    /**
     * Accepts any string, while Velocity requires namespace:name.
     */
    public static MinecraftChannelIdentifier from(String id) {
        return new MinecraftChannelIdentifier(id);
    }
}
