package com.lormevio.onemq.internal;

import com.lormevio.onemq.Subscription;

/**
 * {@code ErrorHandler} is for internal OneMQ use and, as such, should NEVER be used directly from outside this library.
 *
 * <p>ErrorHandler defines how errors received on a {@link Subscription} should be handled.  This is typically handled by
 * terminating the Subscription and placing it back in resubscription purgatory.
 */
public interface ErrorHandler {

    /**
     * Handle a error that has been received on a {@link Subscription}.
     *
     * @param sub the {@code Subscription} that the error was received on
     * @param t   the error received
     */
    void handleError(Subscription sub, Throwable t);

}
