// Stand-in for the R8-named Kotlin runtime parameter check checks.NullChecks.
package checks;

public class NullChecks {
    /** Throws when a parameter declared non-null is null. */
    public static void checkParameter(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }
}
