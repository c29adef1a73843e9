/*
 * Launch trampoline that shows the splash theme and attaches it to a SentryProxy. On resume it
 * starts MainActivity, carrying over any sentry_test string extra, and then finishes itself.
 * Because of the SINGLE_TOP and CLEAR_TOP flags, a running MainActivity receives the new intent
 * instead of a second copy starting.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn;

import app.base.AndroidSplashScreen;
import app.base.BaseSplashScreen;
import app.base.SentryProxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class ShellEntryActivity extends Activity {
    public static final int DEFAULT_FLAG = 0;

    @Override
    public final void onCreate(Bundle bundle) {
        BaseSplashScreen splashScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new AndroidSplashScreen(this) : new BaseSplashScreen(this);
        splashScreen.applyTheme();
        super.onCreate(bundle);
        splashScreen.attachTo(new SentryProxy(1));
    }

    @Override
    public final void onResume() {
        super.onResume();
        Intent intent = new Intent(this, MainActivity.class);
        // An existing MainActivity is reused rather than stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Only a non-null string extra is forwarded. With SINGLE_TOP, a MainActivity already on
        // top receives it through onNewIntent rather than onCreate.
        String sentryTest = getIntent().getStringExtra("sentry_test");
        if (sentryTest != null) {
            intent.putExtra("sentry_test", sentryTest);
        }
        startActivity(intent);
        // Finishing right after startActivity keeps this activity off the back stack, so pressing
        // back in MainActivity does not return here.
        finish();
    }
}
