// Stand-in for the R8-named AndroidX CreationExtras n0.f_2.
package n0;

public abstract class f_2 {
}
