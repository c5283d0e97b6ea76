package com.garnelia.gallifreyslegacy.compat.portal.core;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.AbstractLogger;

/**
 * An SLF4J logger that forwards to a delegate, with TRACE, DEBUG and INFO additionally gated
 * on {@link DebugLogging#enabled()}. WARN and ERROR follow the delegate only.
 */
public final class DebugGatedLogger extends AbstractLogger {

    private final transient Logger delegate;

    public DebugGatedLogger(Logger delegate) {
        this.delegate = delegate;
        // This sets AbstractLogger's name field so that getName() reports the delegate's name.
        this.name = delegate.getName();
    }

    private static boolean on() {
        return DebugLogging.enabled();
    }

    @Override public boolean isTraceEnabled() { return on() && delegate.isTraceEnabled(); }
    /**
     * Markers are ignored. Each marker overload answers the same as its plain check.
     */
    @Override public boolean isTraceEnabled(Marker marker) { return isTraceEnabled(); }

    @Override public boolean isDebugEnabled() { return on() && delegate.isDebugEnabled(); }
    @Override public boolean isDebugEnabled(Marker marker) { return isDebugEnabled(); }

    @Override public boolean isInfoEnabled() { return on() && delegate.isInfoEnabled(); }
    @Override public boolean isInfoEnabled(Marker marker) { return isInfoEnabled(); }

    // WARN and ERROR are never gated by the debug switch.
    @Override public boolean isWarnEnabled() { return delegate.isWarnEnabled(); }
    @Override public boolean isWarnEnabled(Marker marker) { return delegate.isWarnEnabled(); }

    @Override public boolean isErrorEnabled() { return delegate.isErrorEnabled(); }
    @Override public boolean isErrorEnabled(Marker marker) { return delegate.isErrorEnabled(); }

    @Override protected String getFullyQualifiedCallerName() { return null; }

    /**
     * AbstractLogger calls this only after the matching is*Enabled check passed, and that check is
     * where the debug gate applies. The marker is dropped when forwarding.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void handleNormalizedLoggingCall(Level level, Marker marker, String message,
                                               Object[] arguments, Throwable throwable) {
        // The throwable is passed as the last argument so the delegate treats it as such.
        Object[] args;
        // Arguments are normalised to a non-null array, so the delegate always receives the
        // varargs overload.
        if (throwable == null) {
            args = arguments == null ? new Object[0] : arguments;
        } else if (arguments == null || arguments.length == 0) {
            args = new Object[] {throwable};
        } else {
            // For example, arguments [a, b] with throwable t become [a, b, t]. The caller's array
            // is copied and left unchanged.
            args = Arrays.copyOf(arguments, arguments.length + 1);
            args[arguments.length] = throwable;
        }
        switch (level) {
            case TRACE -> delegate.trace(message, args);
            case DEBUG -> delegate.debug(message, args);
            case INFO -> delegate.info(message, args);
            case WARN -> delegate.warn(message, args);
            case ERROR -> delegate.error(message, args);
        }
    }
}
