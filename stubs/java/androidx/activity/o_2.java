// Stand-in for the R8-named AndroidX helper androidx.activity.o_2 (package manager flags).
package androidx.activity;

public class o_2 {
    public static int c() {
        return 0;
    }

    public static int d() {
        return 0;
    }
}
