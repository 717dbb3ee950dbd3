/*
 * Colour-code helpers shared by the commands, the chat alerts and the console lines. colorize turns
 * '&' codes into the '§' codes the client renders; strip returns only the visible text, removing
 * both '&' and '§' codes, which the nickname length rules and the console lines rely on.
 */
package dev.anticheat.utils;

import java.util.regex.Pattern;

public final class ColorUtil {

    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";
    private static final Pattern STRIP = Pattern.compile("[&§][0-9a-fk-orA-FK-OR]");

    private ColorUtil() {}

    public static String colorize(String text) {
        if (text == null) return "";
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i]     = '§';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    public static String strip(String text) {
        if (text == null) return "";
        return STRIP.matcher(text).replaceAll("");
    }
}
