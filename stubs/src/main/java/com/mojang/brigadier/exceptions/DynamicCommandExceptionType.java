/* Stand-in for Brigadier's DynamicCommandExceptionType: a command error whose message is made from one value. */
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

import java.util.function.Function;

/**
 * Unlike Brigadier's class, this implements no CommandExceptionType, and the exceptions it creates
 * carry no type.
 */
public class DynamicCommandExceptionType {
    private final Function<Object, Message> function;

    public DynamicCommandExceptionType(Function<Object, Message> function) { this.function = function; }

    public CommandSyntaxException create(Object arg) { return new CommandSyntaxException(function.apply(arg)); }

    public CommandSyntaxException createWithContext(StringReader reader, Object arg) {
        return new CommandSyntaxException(function.apply(arg), reader.getString(), reader.getCursor());
    }
}
