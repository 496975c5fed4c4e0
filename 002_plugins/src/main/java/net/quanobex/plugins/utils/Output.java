package net.quanobex.plugins.utils;

import java.io.PrintStream;

/**
 * Lets scripts print to a stream, exported as "out" and "err".
 */
public class Output extends PrintStream {

    public Output(PrintStream stream) {
        super(stream, true);
    }
}
