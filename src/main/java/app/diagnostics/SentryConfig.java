/*
 * Mutable holder of the four strings that buildInitScript reads.
 */
package app.diagnostics;

public final class SentryConfig {
    public String dsn;
    public String environment;
    public String release;
    public String dist;
}
