/* Stand-in for the Parse SDK (com.parse), which cannot be had here: see ParseBackend. */
package com.parse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Unlike the SDK's ParseQuery<T>, this stub is not generic, its callbacks take plain ParseObject,
 * and its where, order, skip and limit setters return void instead of the query for chaining.
 */
public class ParseQuery {
    public enum CachePolicy { NETWORK_ELSE_CACHE }

    private final String className;
    private final List<Predicate<ParseObject>> constraints = new ArrayList<Predicate<ParseObject>>();
    private final List<String> descendingKeys = new ArrayList<String>();
    private int skip = 0;
    private int limit = 100;
    /** Raised by cancel(): an answer sent before is dropped. */
    private volatile int generation = 0;

    public ParseQuery(String className) {
        this.className = className;
    }

    public void whereContainedIn(final String key, final Collection<?> values) {
        constraints.add(object -> values.contains(object.get(key)));
    }

    public void whereEqualTo(final String key, final Object value) {
        constraints.add(object -> value.equals(object.get(key)));
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void addDescendingOrder(String key) {
        descendingKeys.add(key);
    }

    /** The back end is in this process and always answers, so the cache is never needed. */
    public void setCachePolicy(CachePolicy policy) {
    }

    public void cancel() {
        generation++;
    }

    public void findInBackground(final FindCallback callback) {
        // The stub runs the query at once on the calling thread, where the SDK queries in the
        // background; only the answer is posted.
        List<ParseObject> found = ParseBackend.find(className, object -> constraints.stream().allMatch(c -> c.test(object)));
        Collections.sort(found, order());
        final List<ParseObject> page = new ArrayList<ParseObject>(found.subList(Math.min(skip, found.size()), Math.min(skip + limit, found.size())));
        answer(() -> callback.done(page, null));
    }

    public void getInBackground(final String objectId, final GetCallback callback) {
        List<ParseObject> found = ParseBackend.find(className, object -> objectId.equals(object.objectId));
        final ParseObject object = found.isEmpty() ? null : found.get(0);
        final ParseException error = object == null ? new ParseException("no results found for query") : null;
        answer(() -> callback.done(object, error));
    }

    private void answer(final Runnable answer) {
        final int sent = generation;
        ParseBackend.deliver(() -> {
            if (sent == generation) {
                answer.run();
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<ParseObject> order() {
        return (a, b) -> {
            for (String key : descendingKeys) {
                Comparable va = (Comparable) a.orderValue(key);
                Comparable vb = (Comparable) b.orderValue(key);
                int c = va == null ? (vb == null ? 0 : 1) : (vb == null ? -1 : vb.compareTo(va));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        };
    }
}
