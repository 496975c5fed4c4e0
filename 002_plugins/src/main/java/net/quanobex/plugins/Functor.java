package net.quanobex.plugins;

/**
 * Functional programming! We implement a hyper-simplified Functor
 *
 */

public interface Functor<ResultType, ParamType> {
    /**
     * A single abstract method, so a lambda or method reference can implement it.
     */
    ResultType apply(ParamType param);
}
