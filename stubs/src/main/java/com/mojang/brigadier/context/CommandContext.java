/* Stand-in for Brigadier's CommandContext: what a running command sees: its source, the typed input and the parsed arguments by name. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

public class CommandContext<S> {
    private final Map<String, Object> arguments;
    private final Command<S> command;
    private final String input;
    private final S source;

    public CommandContext(S source, String input, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.arguments = Map.copyOf(arguments);
        this.command = command;
    }

    /** The argument parsed under that name; fails as Brigadier does when it is missing or of another type. */
    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        if (!clazz.isPrimitive() && !clazz.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        return (V) value;
    }

    public Command<S> getCommand() { return command; }

    public String getInput() { return input; }

    public S getSource() { return source; }
}
