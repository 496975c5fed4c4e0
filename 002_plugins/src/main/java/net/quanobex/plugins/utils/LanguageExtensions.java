package net.quanobex.plugins.utils;

/**
 * Language extensions for scripts, exported as "lang"; it offers none yet.
 */
public class LanguageExtensions {
}
