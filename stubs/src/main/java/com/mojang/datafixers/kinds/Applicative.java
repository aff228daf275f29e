/* Stand-in for DataFixerUpper's Applicative: combines one or two values inside F with a function. */
package com.mojang.datafixers.kinds;

import java.util.function.BiFunction;
import java.util.function.Function;

public interface Applicative<F extends K1> {
    <T1, T2, R> App<F, R> apply2(BiFunction<T1, T2, R> function, App<F, T1> t1, App<F, T2> t2);

    <T1, R> App<F, R> map(Function<? super T1, ? extends R> function, App<F, T1> t1);
}
