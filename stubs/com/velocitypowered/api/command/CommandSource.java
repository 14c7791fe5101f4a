// Stand-in for Velocity's API: prints each message it gets as plain text
package com.velocitypowered.api.command;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public class CommandSource implements Audience {
    protected final String name;
    private final Set<String> permissions;

    // No permission set (the console's) grants all
    public CommandSource(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    public boolean hasPermission(String permission) {
        return permissions == null || permissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        System.out.println("[to " + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }
}
