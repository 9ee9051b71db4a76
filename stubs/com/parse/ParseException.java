/* Stand-in for the Parse SDK (com.parse), which cannot be had here: see ParseBackend. */
package com.parse;

/**
 * Unlike the Parse SDK's ParseException, this stub carries no error code: there is no getCode, and
 * the constructors take only a message.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
