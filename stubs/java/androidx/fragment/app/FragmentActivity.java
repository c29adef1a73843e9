// Stand-in for AndroidX fragment: androidx.fragment.app.FragmentActivity.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

/**
 * Activity that can host fragments; nothing of its own is called here.
 */
public class FragmentActivity extends ComponentActivity {}
