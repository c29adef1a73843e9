// Stand-in for the R8-named AndroidX ViewModel androidx.lifecycle.s0.
package androidx.lifecycle;

public abstract class s0 {
}
