/*
 * Dispatches a Bukkit command and its tab completion to annotated methods of a single handler
 * object, found once by reflection in the constructor. Each @SubCommand path becomes a Route.
 * onCommand picks one route for the typed arguments. run then checks @Permission, fills each
 * @Sender and @Param parameter through argument and convert, and invokes the method. onTabComplete
 * walks the same routes and offers either the literal word at the cursor or the results of the
 * @TabComplete method registered for that parameter name. Argument problems are raised as
 * ArgumentException and become a red message to the sender, and the handler method is not invoked
 * then.
 */
package net.zenvanor.fallingstars.core.command;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.zenvanor.fallingstars.core.command.annotation.BaseCommand;
import net.zenvanor.fallingstars.core.command.annotation.Current;
import net.zenvanor.fallingstars.core.command.annotation.Param;
import net.zenvanor.fallingstars.core.command.annotation.Permission;
import net.zenvanor.fallingstars.core.command.annotation.Sender;
import net.zenvanor.fallingstars.core.command.annotation.SubCommand;
import net.zenvanor.fallingstars.core.command.annotation.TabArgs;
import net.zenvanor.fallingstars.core.command.annotation.TabComplete;
import net.zenvanor.fallingstars.core.command.annotation.TabIndex;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * Runs one command label through the annotated methods of one handler object:
 * {@code @BaseCommand}, {@code @SubCommand("a b {param} {opt=null}")} and {@code @TabComplete(param = "name")}.
 * <p>
 * Literal words match case-insensitively and must all be given; the method with the most literal words wins, then
 * the one whose full length equals the argument count, then the shortest. Only the last parameter may be left out
 * (it is then null; an int answers with the usage); {@code {x=value}} gives a default, and a default of
 * {@code null} also turns the text "null" into null.
 */
public class CommandManager implements CommandExecutor, TabCompleter {

    /**
     * Target of every reflective invoke. Its declared methods are read once, so methods inherited
     * from a superclass are never routed.
     */
    private final Object handler;
    /**
     * Tried in list order by convert after the built-in String, int and Player cases; the first
     * one whose supports accepts the type decides the value.
     */
    private final List<ParameterResolver<?>> resolvers;
    private final Logger logger;
    /**
     * Scanned by both onCommand and onTabComplete; for tab completion the scan order decides the
     * order in which suggestions first appear.
     */
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Method> completers = new HashMap<>();
    private Method baseCommand;

    public CommandManager(Object handler, List<ParameterResolver<?>> resolvers, Logger logger) {
        this.handler = handler;
        this.resolvers = resolvers;
        this.logger = logger;

        // A method with @BaseCommand is taken as the base even if it also carries @SubCommand, and
        // a @TabComplete with an empty param is ignored.
        for (Method method : handler.getClass().getDeclaredMethods()) {
            SubCommand subCommand = method.getAnnotation(SubCommand.class);
            TabComplete tabComplete = method.getAnnotation(TabComplete.class);
            if (method.isAnnotationPresent(BaseCommand.class)) {
                baseCommand = method;
            } else if (subCommand != null) {
                routes.add(Route.of(method, subCommand.value()));
            } else if (tabComplete != null && !tabComplete.param().isEmpty()) {
                completers.put(tabComplete.param(), method);
            } else {
                continue;
            }
            // Only registered methods are made accessible, so private handler methods still work
            // as commands.
            method.setAccessible(true);
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Worked example: take routes 'start {e} {d}' (required 1, length 3) and 'start {e} {from}
        // {to}' (required 1, length 4). Args 'start x' match both and neither length is exact, so
        // the shorter one wins. 'start x 2m' picks the first by exact length, and 'start x a b'
        // fits only the second. Negating required makes min prefer the most literal words.
        Route route = routes.stream()
                .filter(r -> r.required() <= args.length && args.length <= r.tokens().length && r.matches(args, args.length))
                .min(Comparator.comparingInt((Route r) -> -r.required())
                        .thenComparingInt(r -> r.tokens().length == args.length ? 0 : 1)
                        .thenComparingInt(r -> r.tokens().length))
                .orElse(null);

        if (route != null) {
            run(sender, label, route.method(), route.tokens(), args);
            return true;
        }
        // Extra or unknown words end here, because no route accepts more args than it has tokens;
        // the base command's output still follows the error.
        if (args.length > 0) {
            error(sender, "Unknown subcommand. Use /" + label + " for help.");
        }
        if (baseCommand != null) {
            // The base command gets no tokens or args, so any @Param on it falls back to null or
            // to the usage message.
            run(sender, label, baseCommand, new String[0], new String[0]);
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        int index = args.length - 1;
        // Nothing to complete without a word under the cursor.
        if (index < 0) return new ArrayList<>();
        String partial = args[index].toLowerCase(Locale.ROOT);

        Set<String> suggestions = new LinkedHashSet<>();
        Map<String, List<String>> completed = new HashMap<>();
        for (Route route : routes) {
            // Only the words before the cursor must match, and routes the sender may not run are
            // hidden, so a player without the node never sees that subcommand.
            if (route.tokens().length <= index || !route.matches(args, index) || !hasPermission(sender, route.method())) continue;
            String token = route.tokens()[index];
            if (Route.isParam(token)) {
                // The cache keyed by parameter name calls each completer at most once per request,
                // even when several routes share that parameter.
                suggestions.addAll(completed.computeIfAbsent(Route.paramName(token), param -> complete(sender, param, args[index], index, args)));
            } else {
                suggestions.add(token);
            }
        }

        // Prefix filtering ignores case, but suggestions keep their own case, so 'G' yields
        // 'golden'.
        List<String> result = new ArrayList<>();
        for (String suggestion : suggestions) {
            if (suggestion.toLowerCase(Locale.ROOT).startsWith(partial)) result.add(suggestion);
        }
        return result;
    }

    private void run(CommandSender sender, String label, Method method, String[] tokens, String[] args) {
        // Permission is checked before any argument is converted, so a denied sender never sees an
        // argument error.
        if (!hasPermission(sender, method)) {
            error(sender, "You don't have permission to do that.");
            return;
        }

        Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        try {
            // Parameters with neither @Sender nor @Param are passed as null.
            for (int i = 0; i < parameters.length; i++) {
                Parameter parameter = parameters[i];
                if (parameter.isAnnotationPresent(Sender.class)) {
                    // Any sender type mismatch reports the players-only text, because the declared
                    // type is tested with isInstance.
                    if (!parameter.getType().isInstance(sender)) {
                        throw new ArgumentException("This command can only be run by players.");
                    }
                    values[i] = sender;
                } else if (parameter.isAnnotationPresent(Param.class)) {
                    values[i] = argument(parameter, parameter.getAnnotation(Param.class).value(), label, tokens, args);
                }
            }
        } catch (ArgumentException e) {
            error(sender, e.getMessage());
            return;
        }

        try {
            // Only reached when every parameter resolved. Exceptions thrown by the handler arrive
            // wrapped and are unwrapped for the log, while the sender sees one generic line.
            method.invoke(handler, values);
        } catch (InvocationTargetException | IllegalAccessException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            logger.log(Level.SEVERE, "Error while running /" + label + " " + String.join(" ", args), cause);
            error(sender, "An internal error occurred while running this command.");
        }
    }

    private Object argument(Parameter parameter, String name, String label, String[] tokens, String[] args) {
        String raw = null;
        boolean nullable = false;
        boolean required = false;
        // Finds the token with the requested name. It uses the arg at the same index, or the brace
        // default when fewer args were typed; required stays true unless that token is the last
        // one in the path.
        for (int i = 0; i < tokens.length; i++) {
            if (Route.isParam(tokens[i]) && Route.paramName(tokens[i]).equals(name)) {
                String defaultValue = Route.defaultValue(tokens[i]);
                // A default of exactly 'null' also lets the typed text null, in any case, stand
                // for no value.
                nullable = "null".equals(defaultValue);
                raw = i < args.length ? args[i] : defaultValue;
                required = i < tokens.length - 1;
            }
        }
        // Example for 'summon {type} {player}' with args 'summon': type sits at index 1 and is not
        // last, so the usage is sent, while player is last and becomes null. A primitive int can
        // never be null, so it answers with the usage too.
        if (raw == null || (nullable && raw.equalsIgnoreCase("null"))) {
            if ((raw == null && required) || parameter.getType().isPrimitive()) {
                throw new ArgumentException("Usage: /" + label + " " + String.join(" ", tokens));
            }
            return null;
        }
        return convert(parameter.getType(), name, raw);
    }

    /**
     * Built-in types are checked first, so a resolver for String, int, Integer or Player is never
     * consulted.
     */
    private Object convert(Class<?> type, String name, String raw) {
        if (type == String.class) return raw;
        if (type == int.class || type == Integer.class) {
            try {
                return Integer.parseInt(raw);
            } catch (NumberFormatException e) {
                throw new ArgumentException("Invalid number: " + raw);
            }
        }
        if (type == Player.class) {
            Player player = Bukkit.getPlayer(raw);
            if (player == null) throw new ArgumentException("Player not found: " + raw);
            return player;
        }
        for (ParameterResolver<?> resolver : resolvers) {
            if (resolver.supports(type)) {
                Object value = resolver.resolve(raw);
                // A resolver signals an unknown value by returning null, which becomes 'Invalid
                // <param name>: <text>' for the sender.
                if (value == null) throw new ArgumentException("Invalid " + name + ": " + raw);
                return value;
            }
        }
        throw new ArgumentException("No resolver for " + type.getSimpleName() + " (" + name + ")");
    }

    private List<String> complete(CommandSender sender, String param, String current, int index, String[] args) {
        Method method = completers.get(param);
        if (method == null) return List.of();

        Parameter[] parameters = method.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            if (parameter.isAnnotationPresent(Sender.class)) {
                // A sender of the wrong type simply gets no suggestions instead of an error.
                if (!parameter.getType().isInstance(sender)) return List.of();
                values[i] = sender;
            } else if (parameter.isAnnotationPresent(Current.class)) {
                values[i] = current;
            } else if (parameter.isAnnotationPresent(TabIndex.class)) {
                values[i] = index;
            } else if (parameter.isAnnotationPresent(TabArgs.class)) {
                values[i] = args;
            }
        }

        try {
            List<String> result = new ArrayList<>();
            // A null or non-Collection return yields no suggestions; each element becomes text
            // through String.valueOf.
            if (method.invoke(handler, values) instanceof Collection<?> collection) {
                collection.forEach(value -> result.add(String.valueOf(value)));
            }
            return result;
        } catch (InvocationTargetException | IllegalAccessException e) {
            logger.log(Level.SEVERE, "Error while completing {" + param + "}", e instanceof InvocationTargetException ? e.getCause() : e);
            return List.of();
        }
    }

    private static boolean hasPermission(CommandSender sender, Method method) {
        Permission permission = method.getAnnotation(Permission.class);
        // Methods without @Permission are open to every sender.
        return permission == null || sender.hasPermission(permission.value());
    }

    private static void error(CommandSender sender, String message) {
        sender.sendMessage(Component.text(message, NamedTextColor.RED));
    }

    /**
     * A subcommand path split into words; {@code required} is the count up to the last literal word.
     */
    private record Route(Method method, String[] tokens, int required) {

        /**
         * Example: 'event start {event} {d=1m}' gives four tokens and required 2, since index 1
         * holds the last literal. '{player}' alone gives required 0, so it matches an empty
         * argument list ahead of the base command.
         */
        static Route of(Method method, String path) {
            // Trimming first keeps a leading space from producing an empty first token.
            String[] tokens = path.trim().split("\\s+");
            int required = 0;
            for (int i = 0; i < tokens.length; i++) {
                if (!isParam(tokens[i])) required = i + 1;
            }
            return new Route(method, tokens, required);
        }

        /**
         * Whether the first {@code count} words match the arguments (parameters match anything).
         */
        boolean matches(String[] args, int count) {
            // Callers keep count within tokens.length, and a count of 0 matches every route.
            for (int i = 0; i < count; i++) {
                if (!isParam(tokens[i]) && !tokens[i].equalsIgnoreCase(args[i])) return false;
            }
            return true;
        }

        static boolean isParam(String token) {
            return token.startsWith("{") && token.endsWith("}");
        }

        static String paramName(String token) {
            String inner = token.substring(1, token.length() - 1);
            // Splits at the first '=', so '{opt=a=b}' has the name opt here and the default a=b in
            // defaultValue.
            int equals = inner.indexOf('=');
            return equals < 0 ? inner : inner.substring(0, equals);
        }

        static String defaultValue(String token) {
            String inner = token.substring(1, token.length() - 1);
            int equals = inner.indexOf('=');
            return equals < 0 ? null : inner.substring(equals + 1);
        }
    }

    /**
     * Unchecked, so argument and convert can abort run from any depth; its message reaches the
     * sender verbatim in red.
     */
    private static final class ArgumentException extends RuntimeException {
        ArgumentException(String message) {
            super(message);
        }
    }
}
