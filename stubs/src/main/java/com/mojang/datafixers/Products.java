/* Stand-in for DataFixerUpper's Products: the groups of record-codec fields that apply() turns into a record. */
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface Products {
    /** One field. */
    final class P1<F extends K1, T1> {
        private final App<F, T1> t1;

        public P1(App<F, T1> t1) { this.t1 = t1; }

        public <T2> P2<F, T1, T2> and(App<F, T2> t2) { return new P2<>(t1, t2); }

        public <R> App<F, R> apply(Applicative<F> instance, Function<T1, R> function) { return instance.map(function, t1); }
    }

    /** Two fields. */
    final class P2<F extends K1, T1, T2> {
        private final App<F, T1> t1;
        private final App<F, T2> t2;

        public P2(App<F, T1> t1, App<F, T2> t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        /**
         * Unlike DataFixerUpper's, this P2 has no and(), so records built here stop at two fields.
         */
        public <R> App<F, R> apply(Applicative<F> instance, BiFunction<T1, T2, R> function) {
            return instance.apply2(function, t1, t2);
        }
    }
}
