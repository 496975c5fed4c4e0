package net.quanobex.plugins;

/**
 * Base exception for errors raised by the plugin system
 */

public class PluginException
    extends Exception
{
    /**
     * Base of the checked exceptions in this package, such as the type and API mismatch errors.
     */
    public PluginException() {}
    
    public PluginException(Throwable t) {
        super(t);
    }
    
    public PluginException(String message, Throwable t) {
        super(message,t);
    }
    
    public PluginException(String message) {
        super(message);
    }

    
}
