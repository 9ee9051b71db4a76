/* Stand-in for the Parse SDK (com.parse), which cannot be had here: see ParseBackend. */
package com.parse;

/** Called on the main thread with the answer of the back end. */
public interface GetCallback {
    void done(ParseObject object, ParseException e);
}
