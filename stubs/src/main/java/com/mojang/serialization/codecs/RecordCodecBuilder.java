/* Stand-in for DataFixerUpper's RecordCodecBuilder: builds a JSON-object codec of a record from its fields' codecs. */
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Reads F from the fields of a JSON object, and writes the part of an O that gives F into one. */
public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<JsonObject, F> decoder;
    private final BiConsumer<O, JsonObject> encoder;

    private RecordCodecBuilder(Function<JsonObject, F> decoder, BiConsumer<O, JsonObject> encoder) {
        this.decoder = decoder;
        this.encoder = encoder;
    }

    /** The codec of O that the builder function assembles from the instance's fields. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        RecordCodecBuilder<O, O> record = unbox(builder.apply(new Instance<>()));
        return Codec.of(json -> record.decoder.apply(json.getAsJsonObject()), value -> {
            JsonObject json = new JsonObject();
            record.encoder.accept(value, json);
            return json;
        });
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(codec::decode, (o, json) -> codec.encode(getter.apply(o), json));
    }

    public static <O, F> RecordCodecBuilder<O, F> unbox(App<Mu<O>, F> box) { return (RecordCodecBuilder<O, F>) box; }

    /** What the builder function is handed: groups fields and combines them into the record. */
    public static final class Instance<O> implements Applicative<Mu<O>> {
        @Override
        public <T1, T2, R> App<Mu<O>, R> apply2(BiFunction<T1, T2, R> function, App<Mu<O>, T1> t1, App<Mu<O>, T2> t2) {
            RecordCodecBuilder<O, T1> a = unbox(t1);
            RecordCodecBuilder<O, T2> b = unbox(t2);
            return new RecordCodecBuilder<>(json -> function.apply(a.decoder.apply(json), b.decoder.apply(json)),
                    (o, json) -> {
                        a.encoder.accept(o, json);
                        b.encoder.accept(o, json);
                    });
        }

        public <T1> Products.P1<Mu<O>, T1> group(App<Mu<O>, T1> t1) { return new Products.P1<>(t1); }

        @Override
        public <T1, R> App<Mu<O>, R> map(Function<? super T1, ? extends R> function, App<Mu<O>, T1> t1) {
            RecordCodecBuilder<O, T1> a = unbox(t1);
            return new RecordCodecBuilder<>(json -> function.apply(a.decoder.apply(json)), a.encoder);
        }
    }

    /** The type constructor of record codec builders of O. */
    public static final class Mu<O> implements K1 { }
}
