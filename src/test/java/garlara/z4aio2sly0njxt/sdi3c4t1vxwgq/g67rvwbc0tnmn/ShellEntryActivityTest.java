/*
 * Launches ShellEntryActivity with two extras and checks the intent it hands to MainActivity: the
 * no-action-bar theme, single-top plus clear-top flags, only the sentry_test extra carried across,
 * and the entry activity finishing afterwards.
 */
package garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShellEntryActivityTest {
    @Test
    public void launchForwardsOnlySentryTestToMainActivity() {
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("sentry_test", "js-error").putExtra("other", "x");
        ShellEntryActivity entry = Robolectric.buildActivity(ShellEntryActivity.class, launch).setup().get();
        assertEquals(R.style.AppTheme_NoActionBar, entry.getThemeResId());
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
        // Comparing the whole key set makes the test fail if "other" is copied, not only if
        // sentry_test is missing.
        assertEquals(Collections.singleton("sentry_test"), next.getExtras().keySet());
        assertEquals("js-error", next.getStringExtra("sentry_test"));
        assertTrue(entry.isFinishing());
    }
}
