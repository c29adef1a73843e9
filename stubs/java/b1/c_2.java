// Stand-in for the R8-named Kotlin Pair b1.c_2.
package b1;

public class c_2 {
    public final Object a;
    public final Object b;

    public c_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
