package app.routing;

import java.util.List;

/** One route lookup's answer: where the hosts came from, the lookup error if any, and the hosts. */
public final class RouteResult {
    /** "txt" (fresh DNS answer), "cache" (endpoints.json) or "none". */
    public final String source;
    public final String error;
    public final List<String> hosts;

    public RouteResult(String source, String error, List<String> hosts) {
        this.source = source;
        this.error = error;
        this.hosts = hosts;
    }
}
