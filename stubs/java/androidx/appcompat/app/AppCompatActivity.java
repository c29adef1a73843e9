// Stand-in for AndroidX appcompat: androidx.appcompat.app.AppCompatActivity.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of Capacitor's BridgeActivity; nothing of its own is called here.
 */
public class AppCompatActivity extends FragmentActivity {}
