package net.quanobex.plugins;

/**
 * This interface offers plugin hooks into the Sandbox,
 * e.g. to perform actions when the sandbox execution ends.
 */

interface RuntimeHooks {

    /**
     * Adds a runnable to be run when this sandbox stops
     * executing. This is, if an exception occurred, or it
     * terminated.
     */
    void addEndHook(Runnable hook);
}
