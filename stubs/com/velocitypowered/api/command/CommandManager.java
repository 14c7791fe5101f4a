// Stand-in for Velocity's API: runs the command that a line's first word names
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.text.Component;

public final class CommandManager {
    private final Map<String, SimpleCommand> commands = new HashMap<>();

    public CommandMeta metaBuilder(String alias) {
        return new CommandMeta(alias);
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        commands.put(meta.alias(), command);
    }

    public SimpleCommand get(String alias) {
        return commands.get(alias);
    }

    // Runs at once, on the caller's thread
    public void executeAsync(CommandSource source, String line) {
        String[] words = line.split(" ");
        SimpleCommand.Invocation invocation = new SimpleCommand.Invocation(source, Arrays.copyOfRange(words, 1, words.length));
        SimpleCommand command = commands.get(words[0]);
        if (command != null && command.hasPermission(invocation)) {
            command.execute(invocation);
        } else {
            source.sendMessage(Component.text("Unknown command."));
        }
    }

    // Its own builder: build() hands it back
    public record CommandMeta(String alias) {
        public CommandMeta build() {
            return this;
        }
    }
}
