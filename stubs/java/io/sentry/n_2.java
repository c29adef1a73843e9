// Stand-in for the R8-named Sentry SDK data category enum io.sentry.n_2.
package io.sentry;

public enum n_2 {
    Error("error");

    private final String category;

    n_2(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
