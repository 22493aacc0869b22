package com.ralritix.tv.mediadevices;

/**
 * MrvlTvException is used to tell us there is an internal error
 * 
 */
public class MrvlTvException extends RuntimeException {
    /**
     * Extends RuntimeException, so it is unchecked: methods throw it without declaring it, and
     * callers are not forced to catch it.
     */
    public MrvlTvException() {
        super();
    }

    /**
     * Constructs an {@code MrvlTvException} with the specified detail message.
     * 
     * @param message
     *            The detail message (which is saved for later retrieval by the {@link #getMessage()}
     *            method)
     */
    public MrvlTvException(String message) {
        super(message);
    }

    /**
     * Constructs an {@code MrvlTvException} with the specified detail message and cause. <P>
     * Note that the detail message associated with {@code cause} is <I>not</I> automatically
     * incorporated into this exception's detail message.
     * 
     * @param message
     *            The detail message (which is saved for later retrieval by the {@link #getMessage()}
     *            method)
     * 
     * @param cause
     *            The cause (which is saved for later retrieval by the {@link #getCause()} method).
     *            (A null value is permitted, and indicates that the cause is nonexistent or
     *            unknown.)
     */
    public MrvlTvException(String message, Throwable cause) {
        // Passing the underlying exception here keeps its stack trace reachable through getCause()
        // when this exception is rethrown.
        super(message, cause);
    }

    /**
     * Constructs an <code>MrvlTvException</code> with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which typically contains the
     * class and detail message of <tt>cause</tt>).
     * 
     * @param cause
     *            the cause (which is saved for later retrieval by the {@link #getCause()} method).
     *            (A <tt>null</tt> value is permitted, and indicates that the cause is nonexistent
     *            or unknown.)
     */
    public MrvlTvException(Throwable cause) {
        super(cause);
    }
}
