package net.quanobex.plugins.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Lets scripts read lines of standard input, exported as "input".
 */
public class Input extends BufferedReader {

    public Input() {
        super(new InputStreamReader(System.in));
    }
}
