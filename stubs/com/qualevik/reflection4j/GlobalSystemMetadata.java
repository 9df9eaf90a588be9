package com.qualevik.reflection4j;

/**
 * Stand-in for the maker's reflection library: hands out a MetaClass for a class.
 */
public class GlobalSystemMetadata {
    public static MetaClass forClass(Class<?> type) {
        return new MetaClass(type);
    }
}
