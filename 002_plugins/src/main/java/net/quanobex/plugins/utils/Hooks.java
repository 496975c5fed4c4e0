package net.quanobex.plugins.utils;

import net.quanobex.plugins.SandboxAccessorImpl;

/**
 * Offers plugin hooks into the sandbox of the calling script, exported as "hooks".
 */
public class Hooks extends SandboxAccessorImpl {

    /**
     * The hook runs when the current execution of the script's sandbox ends.
     */
    public void addEndHook(Runnable hook) {
        this.getSandbox().addEndHook(hook);
    }
}
