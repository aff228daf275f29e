/* Stand-in for Pufferfish's Skills' Calculation: turns what happened into an amount of experience. */
package net.puffish.skillsmod.api.calculation;

@FunctionalInterface
public interface Calculation<T> {
    double evaluate(T data);
}
