/* Stand-in for Brigadier's LiteralArgumentBuilder: builds a node matched by one fixed word. */
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) { this.literal = literal; }

    @Override
    public LiteralCommandNode<S> build() {
        // Unlike Brigadier, the node gets no redirect, redirect modifier or fork flag.
        LiteralCommandNode<S> node = new LiteralCommandNode<>(literal, getCommand(), getRequirement());
        for (CommandNode<S> child : getArguments()) node.addChild(child);
        return node;
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    public static <S> LiteralArgumentBuilder<S> literal(String name) { return new LiteralArgumentBuilder<>(name); }
}
