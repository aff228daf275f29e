/* Stand-in for Brigadier's Suggestion: one completion, replacing the input from its start. */
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    /** The input with this completion put in from the start position. */
    public String apply(String input) { return input.substring(0, Math.min(start, input.length())) + text; }

    public String getText() { return text; }
}
