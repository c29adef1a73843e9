// Stand-in for the R8-named AndroidX ViewModel factory androidx.lifecycle.v0_2.
package androidx.lifecycle;

public interface v0_2 {
    s0 a(Class modelClass);

    s0 b(Class modelClass, n0.f_2 extras);
}
