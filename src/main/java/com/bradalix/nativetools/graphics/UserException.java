package com.bradalix.nativetools.graphics;

/**
 * A failure the caller caused, such as asking for a preset that was never added.
 */
public class UserException extends Exception
{
    public UserException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
