// Stand-in for Velocity's API
package com.velocitypowered.api.command;

import java.util.List;

public interface SimpleCommand {
    void execute(Invocation invocation);

    default List<String> suggest(Invocation invocation) {
        return List.of();
    }

    default boolean hasPermission(Invocation invocation) {
        return true;
    }

    /**
     * Carries no alias, unlike Velocity's Invocation.
     */
    record Invocation(CommandSource source, String[] arguments) {
    }
}
