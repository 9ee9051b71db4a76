/* Stand-in for the Parse SDK (com.parse), which cannot be had here: see ParseBackend. */
package com.parse;

import java.util.List;

/** Called on the main thread with the answer of the back end. */
public interface FindCallback {
    /**
     * In the Parse SDK FindCallback is generic in the object type; this stub fixes it to
     * ParseObject.
     */
    void done(List<ParseObject> objects, ParseException e);
}
