/* Stand-in for Brigadier's Suggestions: the completions offered for one position of the input. */
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) { this.list = List.copyOf(list); }

    public static CompletableFuture<Suggestions> empty() { return CompletableFuture.completedFuture(new Suggestions(List.of())); }

    public List<Suggestion> getList() { return list; }

    /** All the completions of several nodes, each text once, in alphabetical order (case ignored). */
    public static Suggestions merge(Collection<Suggestions> all) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (Suggestions s : all) for (Suggestion one : s.list) byText.putIfAbsent(one.getText(), one);
        List<Suggestion> merged = new ArrayList<>(byText.values());
        merged.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER));
        return new Suggestions(merged);
    }
}
