/* Stand-in for Brigadier's StringArgumentType: a single word, a word or quoted phrase, or the rest of the line. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final StringType type;

    private StringArgumentType(StringType type) { this.type = type; }

    /** The text as it must be typed to read back as one quotable string: quoted and escaped where needed. */
    public static String escapeIfRequired(String input) {
        for (char c : input.toCharArray()) {
            if (!StringReader.isAllowedInUnquotedString(c)) {
                StringBuilder result = new StringBuilder("\"");
                for (char d : input.toCharArray()) {
                    if (d == '\\' || d == '"') result.append('\\');
                    result.append(d);
                }
                return result.append('"').toString();
            }
        }
        return input;
    }

    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (type == StringType.GREEDY_PHRASE) {
            String text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return text;
        }
        return type == StringType.SINGLE_WORD ? reader.readUnquotedString() : reader.readString();
    }

    public static StringArgumentType string() { return new StringArgumentType(StringType.QUOTABLE_PHRASE); }

    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }

    public enum StringType { GREEDY_PHRASE, QUOTABLE_PHRASE, SINGLE_WORD }
}
