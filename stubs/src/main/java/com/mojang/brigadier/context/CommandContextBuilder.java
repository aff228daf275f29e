/* Stand-in for Brigadier's CommandContextBuilder: what a parse has gathered so far (source, arguments, nodes, command). */
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private Command<S> command;
    private final List<Parsed<S>> nodes = new ArrayList<>();
    private final S source;

    public CommandContextBuilder(S source) { this.source = source; }

    public CommandContext<S> build(String input) { return new CommandContext<>(source, input, arguments, command); }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.command = command;
        copy.nodes.addAll(nodes);
        return copy;
    }

    public Command<S> getCommand() { return command; }

    /** The nodes matched so far, in order, each with the part of the input it read. */
    public List<Parsed<S>> getNodes() { return nodes; }

    public S getSource() { return source; }

    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) {
        nodes.add(new Parsed<>(node, start, end));
        return this;
    }

    /** One matched node and the range [start, end) of the input that it read. */
    public record Parsed<S>(CommandNode<S> node, int start, int end) { }
}
