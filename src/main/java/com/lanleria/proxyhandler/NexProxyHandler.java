/*
 * Bridges anti-cheat flags from backend servers to the whole proxy network. Backends send a player
 * name and check name on the shared channel, and each report raises that player's network-wide
 * violation count, alerts every staff member who has not muted alerts, and runs the kick command
 * from the console once the count reaches the limit. A repeating task clears the count of anyone
 * not flagged for a minute, and disconnecting clears all of a player's state. Staff mute or unmute
 * alerts with the /nexproxy command.
 */
package com.lanleria.proxyhandler;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.slf4j.Logger;

/**
 * Velocity finds this class through the annotation and loads it under the given id.
 */
@Plugin(
        id = "nexac-proxyhandler",
        name = "NexAC-ProxyHandler",
        version = "1.0.0",
        description = "Proxy-side network synchronized bridging handler for NexAC.",
        authors = {"PluginAuthor"}
)
public final class NexProxyHandler {

    private final ProxyServer server;
    private final Logger logger;

    // Built once and prepended to every alert and command reply so the gradient prefix is not
    // rebuilt per message.
    private final Component formattedBrand = Component.text()
            .append(Component.text("[", TextColor.color(0x00AEFF)))
            .append(Component.text("N", TextColor.color(0x00FF40)))
            .append(Component.text("e", TextColor.color(0x14EF50)))
            .append(Component.text("x", TextColor.color(0x29DE60)))
            .append(Component.text("A", TextColor.color(0x3DCE70)))
            .append(Component.text("C", TextColor.color(0x51BD80)))
            .append(Component.text("]", TextColor.color(0x00AEFF)))
            .build();

    // Plugin message channel shared with the backend servers
    public static final MinecraftChannelIdentifier CHANNEL = MinecraftChannelIdentifier.from("nexac:alerts");

    // Alert preference per staff UUID; an absent entry counts as enabled, so only staff who have
    // toggled have an entry.
    private final Map<UUID, Boolean> proxyAlertTrackers = new ConcurrentHashMap<>();
    // Running violation count per flagged player, kept in step with the watchlist timestamps
    // below; concurrent maps because event handlers, the command and the repeating task all read
    // and write them.
    private final Map<UUID, Integer> networkViolationTrackers = new ConcurrentHashMap<>();
    // Time of each player's latest flag, used by the decay task to decide when to forget the
    // count.
    private final Map<UUID, Long> proxyWatchlistSuspects = new ConcurrentHashMap<>();

    // ---- Network Structural Guardrail Parameters ----
    private final long crossServerDecayMs = 60_000L;
    // A player is kicked on the report that brings the count to this value, e.g. the third flag
    // while the watchlist entry is still live.
    private final int maxNetworkViolations = 3;
    private final String globalKickCommand = "kick %player% [NexAC] Global Network Automation Exploit";

    // Velocity supplies the proxy and logger through injection when it constructs the plugin.
    @Inject
    public NexProxyHandler(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    // Registering the channel is what lets the proxy deliver messages on it to the handler below.
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Register incoming network plugin message bridging channel
        server.getChannelRegistrar().register(CHANNEL);

        // Register the /nexproxy command
        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("nexproxy").build(),
                new NexProxyCommand()
        );

        // Schedule a repeating task every 20 seconds to decay cross-server watchlist points
        server.getScheduler()
                .buildTask(this, this::runNetworkDecayCycle)
                .repeat(20L, TimeUnit.SECONDS)
                .schedule();

        logger.info("NexAC Proxy Handler Bridge Active.");
    }

    @Subscribe
    public void onPluginMessageReceived(PluginMessageEvent event) {
        // Intercept our custom network channel
        if (!event.getIdentifier().equals(CHANNEL)) {
            return;
        }

        // Cancel default server relay since we are processing it here
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Only trust payloads coming from backend servers, not from clients
        if (!(event.getSource() instanceof ServerConnection)) {
            // Marking the message handled before this check means client-sent messages on the
            // channel are neither relayed nor processed.
            return;
        }

        // The payload must be two modified-UTF-8 strings, each with a two-byte length prefix; a
        // short payload throws EOFException, caught below, and any trailing bytes are ignored.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()))) {
            String targetPlayerName = in.readUTF();
            String checkName = in.readUTF();

            Optional<Player> matchedPlayer = server.getPlayer(targetPlayerName);
            // Reports for players not on this proxy are dropped without counting.
            if (matchedPlayer.isEmpty()) return;

            handleNetworkViolation(matchedPlayer.get(), checkName);

        } catch (IOException exception) {
            logger.error("Failed parsing network payload from backend server link.", exception);
        }
    }

    // The timestamp is refreshed on every flag, so flags less than a minute apart keep the count
    // growing instead of letting it decay.
    private void handleNetworkViolation(Player player, String checkName) {
        UUID uuid = player.getUniqueId();

        // Add player to the cross-server tracking network pool
        proxyWatchlistSuspects.put(uuid, System.currentTimeMillis());

        // Increment player's global network-wide infraction level
        int currentNetworkVL = networkViolationTrackers.merge(uuid, 1, Integer::sum);

        // Names the server the flagged player is on now, which the alert shows.
        String serverContextName = player.getCurrentServer()
                .map(connection -> connection.getServerInfo().getName())
                .orElse("Unknown Server");

        Component alertMessage = Component.text()
                .append(formattedBrand)
                .append(Component.text(" Network Flags » ", TextColor.color(0x00AEFF)))
                .append(Component.text(player.getUsername(), NamedTextColor.GRAY))
                .append(Component.text(" failed " + checkName, NamedTextColor.RED))
                .append(Component.text(" on ", NamedTextColor.GRAY))
                .append(Component.text(serverContextName, NamedTextColor.YELLOW))
                .append(Component.text(" [Global VL: " + currentNetworkVL + "/" + maxNetworkViolations + "]", TextColor.color(0xFFAA00)))
                .build();

        // Broadcast flag alerts to any staff member on any server in the network
        for (Player onlinePlayer : server.getAllPlayers()) {
            // Staff with the permission receive alerts unless they have toggled them off.
            if (onlinePlayer.hasPermission("nexac.proxy.alerts") && proxyAlertTrackers.getOrDefault(onlinePlayer.getUniqueId(), true)) {
                onlinePlayer.sendMessage(alertMessage);
            }
        }

        // GLOBAL KICK ENFORCEMENT
        if (currentNetworkVL >= maxNetworkViolations) {
            // Every occurrence of the placeholder becomes the player's username.
            String commandToExecute = globalKickCommand.replace("%player%", player.getUsername());

            // Force player kick across the entire network instance
            server.getCommandManager().executeAsync(server.getConsoleCommandSource(), commandToExecute);
        }
    }

    // The task repeats every 20 seconds, so a count is cleared between 60 and about 80 seconds
    // after the last flag; e.g. a flag at 0 s seen at 59 s survives and is cleared on the pass
    // near 79 s.
    private void runNetworkDecayCycle() {
        long now = System.currentTimeMillis();

        proxyWatchlistSuspects.entrySet().removeIf(entry -> {
            // If a player hasn't triggered any flags across the network in 1 minute, forgive them globally
            if (now - entry.getValue() >= crossServerDecayMs) {
                // The count is removed together with its timestamp so a later flag starts again
                // from 1.
                networkViolationTrackers.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    // All three maps are cleared, so a kicked player rejoins at zero and a staff member who muted
    // alerts has them enabled again after reconnecting.
    @Subscribe
    public void onPlayerLeaveNetwork(DisconnectEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        proxyAlertTrackers.remove(uuid);
        networkViolationTrackers.remove(uuid);
        proxyWatchlistSuspects.remove(uuid);
    }

    // --- Implementation of the /nexproxy command ---
    private class NexProxyCommand implements SimpleCommand {

        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            String[] args = invocation.arguments();

            // Toggles are keyed by player UUID, so a console source has nothing to store.
            if (!(source instanceof Player player)) {
                source.sendMessage(Component.text("Console cannot toggle client profile tracking states.", NamedTextColor.RED));
                return;
            }

            // Any other first argument, or none, falls through to the usage line.
            if (args.length > 0 && args[0].equalsIgnoreCase("alerts")) {
                // Alerts start enabled, so the first toggle stores false
                boolean newSetting = proxyAlertTrackers.merge(player.getUniqueId(), false, (currentSetting, unused) -> !currentSetting);

                // The returned value is the stored state after the toggle, because merge stores
                // false for a missing entry and otherwise stores the negation.
                if (newSetting) {
                    player.sendMessage(Component.text().append(formattedBrand).append(Component.text(" Global proxy alerts enabled.", NamedTextColor.GREEN)).build());
                } else {
                    player.sendMessage(Component.text().append(formattedBrand).append(Component.text(" Global proxy alerts disabled.", NamedTextColor.RED)).build());
                }
                return;
            }

            player.sendMessage(Component.text()
                    .append(formattedBrand)
                    .append(Component.text(" Usage: /nexproxy [alerts]", NamedTextColor.GRAY))
                    .build());
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            // Offers the single subcommand only while the argument array has exactly one element,
            // without filtering by what has been typed.
            if (invocation.arguments().length == 1) return List.of("alerts");
            return Collections.emptyList();
        }

        @Override
        public boolean hasPermission(Invocation invocation) {
            // Uses the same permission as receiving alerts, so only staff who can see alerts can
            // mute them.
            return invocation.source().hasPermission("nexac.proxy.alerts");
        }
    }
}
