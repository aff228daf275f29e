/* Stand-in for DataFixerUpper's MapCodec: one named field of a JSON object, read and written through a Codec. */
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

public class MapCodec<A> {
    private final Codec<A> codec;
    private final String name;

    public MapCodec(String name, Codec<A> codec) {
        this.name = name;
        this.codec = codec;
    }

    /** Reads the field; a missing one fails with "No key name". */
    public A decode(JsonObject json) {
        JsonElement value = json.get(name);
        if (value == null) throw new IllegalArgumentException("No key " + name + " in " + json);
        return codec.decode(value);
    }

    public void encode(A value, JsonObject json) { json.add(name, codec.encode(value)); }

    /** This field of a record, read back from the record by the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }
}
