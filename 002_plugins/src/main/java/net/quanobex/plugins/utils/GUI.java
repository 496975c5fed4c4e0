package net.quanobex.plugins.utils;

import javax.swing.JOptionPane;

/**
 * Dialogs for plugins and their host, exported to scripts as "ui".
 */
public class GUI {

    /**
     * Asks the user for a line of text.
     *
     * @return the text entered, or null when the dialog is cancelled
     */
    public String prompt(String message) {
        return JOptionPane.showInputDialog(message);
    }
}
