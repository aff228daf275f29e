/* Stand-in for DataFixerUpper's Codec: turns a value into JSON (gson) and back. */
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.function.Function;

public interface Codec<A> {
    Codec<Double> DOUBLE = of(JsonElement::getAsDouble, JsonPrimitive::new);

    /** Reads the value; malformed JSON fails with an unchecked exception. */
    A decode(JsonElement json);

    JsonElement encode(A value);

    /** The value as the named field of a JSON object. */
    default MapCodec<A> fieldOf(String name) { return new MapCodec<>(name, this); }

    /** A codec from its two directions. */
    static <A> Codec<A> of(Function<JsonElement, ? extends A> decoder, Function<? super A, ? extends JsonElement> encoder) {
        return new Codec<>() {
            @Override
            public A decode(JsonElement json) { return decoder.apply(json); }

            @Override
            public JsonElement encode(A value) { return encoder.apply(value); }
        };
    }
}
