package com.qualevik.reflection4j;

/**
 * Stand-in for the maker's reflection library: creates instances by the no-argument constructor.
 */
public class MetaClass {
    private final Class<?> type;

    MetaClass(Class<?> type) {
        this.type = type;
    }

    public Object newInstance() {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("cannot create " + type.getName(), e);
        }
    }
}
