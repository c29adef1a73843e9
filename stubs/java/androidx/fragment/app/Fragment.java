// Stand-in for AndroidX fragment: androidx.fragment.app.Fragment.
package androidx.fragment.app;

import android.view.View;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;

/**
 * A fragment. This app never creates one, so it has no host activity and no view.
 */
public class Fragment {
    public final FragmentActivity getActivity() {
        return null;
    }

    public View getView() {
        return null;
    }

    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return getActivity().registerForActivityResult(contract, callback);
    }
}
