/* Stand-in for Brigadier's ArgumentBuilder: the fluent then/requires/executes builder of a command node. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.Collection;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;

    public abstract CommandNode<S> build();

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    /** The children built so far; children of the same name are merged. */
    public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }

    public Command<S> getCommand() { return command; }

    public Predicate<S> getRequirement() { return requirement; }

    protected abstract T getThis();

    /** Only a source that passes the predicate can see or use the node and all below it. */
    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T then(ArgumentBuilder<S, ?> argument) { return then(argument.build()); }

    public T then(CommandNode<S> argument) {
        arguments.addChild(argument);
        return getThis();
    }
}
