package net.quanobex.plugins;

/**
 * This interface defines an abstraction layer to access
 * some sandbox data; it's necessary to access a certain sandbox.
 * 
 *
 */

public interface SandboxAccessor {

    /**
     * The context may be null, e.g. if no sandbox
     * has been created. This could affect all plugin objects,
     * as  they all may subclass this. We assume that every Plugin Object
     * will have a sandbox after spawning the interpreter 
     */
    public Sandbox getSandbox();
    
    
}
