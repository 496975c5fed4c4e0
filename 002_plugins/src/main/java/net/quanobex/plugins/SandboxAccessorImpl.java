package net.quanobex.plugins;

import java.util.concurrent.Callable;

/**
 * Base of the objects that reach their sandbox: the preamble of each script sets sandboxGetter to
 * a Callable returning that script's sandbox.
 */
public class SandboxAccessorImpl implements SandboxAccessor {

    /**
     * Required public by PluginEnvironment.enableSandboxAccess; set by the script's preamble.
     */
    public Callable<?> sandboxGetter = null;

    @Override
    public Sandbox getSandbox() {
        if(null == this.sandboxGetter)
            return null;

        try {
            return (Sandbox) this.sandboxGetter.call();
        } catch(Exception e) {
            throw new IllegalStateException("Failed to access the sandbox", e);
        }
    }
}
