package net.quanobex.plugins;

/**
 * Runtime requirements of API version 1.
 */
public interface Sandbox_R1 {

    /**
     * The number of the current execution, 0 before the first one.
     */
    int getExecution();
}
