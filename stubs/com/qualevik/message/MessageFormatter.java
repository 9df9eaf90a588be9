package com.qualevik.message;

/**
 * Stand-in for the maker's message library: fills each {} with the next argument, through slf4j.
 */
public class MessageFormatter {
    public static String format(String format, Object... args) {
        return org.slf4j.helpers.MessageFormatter.arrayFormat(format, args).getMessage();
    }
}
