// Stand-in for the R8-named AndroidX fragment manager view model androidx.fragment.app.u0_2.
package androidx.fragment.app;

public class u0_2 extends androidx.lifecycle.s0 {
    public final boolean stateAutomaticallySaved;

    public u0_2(boolean stateAutomaticallySaved) {
        this.stateAutomaticallySaved = stateAutomaticallySaved;
    }
}
