package com.qualevik.logtrace4j;

import com.qualevik.message.MessageFormatter;

/**
 * Stand-in for the maker's error context library: one context per thread, kept until reset().
 */
public class ErrorContextFactory {
    private static final ThreadLocal<ErrorContextFactory> CONTEXT = new ThreadLocal<ErrorContextFactory>() {
        @Override
        protected ErrorContextFactory initialValue() {
            return new ErrorContextFactory();
        }
    };

    private String activity;
    private String message;
    private Throwable cause;

    public static ErrorContextFactory instance() {
        return CONTEXT.get();
    }

    public ErrorContextFactory activity(String activity) {
        this.activity = activity;
        return this;
    }

    public ErrorContextFactory message(String format, Object... args) {
        this.message = MessageFormatter.format(format, args);
        return this;
    }

    public ErrorContextFactory cause(Throwable cause) {
        this.cause = cause;
        return this;
    }

    public ErrorContextFactory reset() {
        activity = null;
        message = null;
        cause = null;
        return this;
    }

    public RuntimeException runtimeException() {
        return new RuntimeException(activity == null ? message : activity + ": " + message, cause);
    }
}
