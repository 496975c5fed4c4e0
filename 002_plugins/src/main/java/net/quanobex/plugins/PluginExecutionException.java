package net.quanobex.plugins;

/**
 * PluginExecutionException is thrown when a plugin
 * can't be inspected or executed
 */

public class PluginExecutionException
    extends PluginException
{
    /**
     * checkForSupport throws this when a plugin cannot be read or its sniffed properties cannot be
     * parsed.
     */
    public PluginExecutionException() {}
    
    public PluginExecutionException(Throwable t) {
        super(t);
    }
    
    public PluginExecutionException(String message, Throwable t) {
        super(message,t);
    }
    
    public PluginExecutionException(String message) {
        super(message);
    }

    
}
