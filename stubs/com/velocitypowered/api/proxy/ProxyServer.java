// Stand-in for Velocity's API and proxy: loads NexProxyHandler and plays each line of standard input
// as what the proxy would see; actions, events and tasks run on one thread
package com.velocitypowered.api.proxy;

import com.google.inject.Guice;
import com.lanleria.proxyhandler.NexProxyHandler;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProxyServer {
    private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    private final Scheduler scheduler = new Scheduler(thread);
    private final CommandManager commandManager = new CommandManager();
    private final CommandSource console = new CommandSource("console", null);
    private final Set<MinecraftChannelIdentifier> channels = new HashSet<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Object plugin;

    public ProxyServer() {
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger("nexac-proxyhandler"));
        }).getInstance(NexProxyHandler.class);

        // The network's kick command: kick NAME REASON...
        commandManager.register(commandManager.metaBuilder("kick").build(), invocation -> {
            String[] args = invocation.arguments();
            System.out.println(args[0] + " was kicked: " + String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
            fire(new DisconnectEvent(players.remove(args[0])));
        });
    }

    public static void main(String[] args) throws Exception {
        new ProxyServer().run(new BufferedReader(new InputStreamReader(System.in)).lines());
    }

    public void run(Stream<String> lines) throws Exception {
        try {
            thread.submit(() -> fire(new ProxyInitializeEvent())).get();
            for (String line : (Iterable<String>) lines::iterator) {
                thread.submit(() -> play(line.split(" "))).get();
            }
        } finally {
            thread.shutdownNow();
        }
    }

    private Object play(String[] words) throws Exception {
        switch (words[0]) {
            // Joining fires no login or server-connect events, which Velocity would fire.
            case "join" -> players.put(words[1], new Player(words[1], words[2], Set.of(Arrays.copyOfRange(words, 3, words.length))));
            case "leave" -> fire(new DisconnectEvent(players.remove(words[1])));
            case "run" -> commandManager.executeAsync(source(words[1]), String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
            case "tab" -> System.out.println(commandManager.get(words[2]).suggest(new SimpleCommand.Invocation(source(words[1]), Arrays.copyOfRange(words, 3, words.length))));
            case "send", "client" -> {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(data);
                for (int i = 3; i < words.length; i++) {
                    out.writeUTF(words[i]);
                }
                Player player = players.get(words[1]);
                MinecraftChannelIdentifier channel = MinecraftChannelIdentifier.from(words[2]);
                PluginMessageEvent event = new PluginMessageEvent(words[0].equals("send") ? player.getCurrentServer().get() : player, channel, data.toByteArray());
                // As in Velocity, only registered channels reach the plug-ins
                if (channels.contains(channel)) {
                    fire(event);
                }
                if (event.getResult() == PluginMessageEvent.ForwardResult.FORWARD) {
                    System.out.println("forwarded " + words[2]);
                }
            }
        }
        return null;
    }

    private CommandSource source(String name) {
        return name.equals("console") ? console : players.get(name);
    }

    // Hands the event to each @Subscribe method that takes its type
    private void fire(Object event) {
        // Handlers run at once on this thread, in whatever order getMethods gives, while
        // Velocity's event manager runs them asynchronously and orders them by each handler's
        // declared order.
        try {
            for (Method method : plugin.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0] == event.getClass()) {
                    method.invoke(plugin, event);
                }
            }
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public ChannelRegistrar getChannelRegistrar() {
        // This registrar only registers, while Velocity's can also unregister channels.
        return identifiers -> channels.addAll(Arrays.asList(identifiers));
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * The lookup matches case exactly, while Velocity finds players by name regardless of case.
     */
    public Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username));
    }

    public Collection<Player> getAllPlayers() {
        return players.values();
    }

    public CommandSource getConsoleCommandSource() {
        return console;
    }

    public interface ChannelRegistrar {
        void register(MinecraftChannelIdentifier... identifiers);
    }
}
