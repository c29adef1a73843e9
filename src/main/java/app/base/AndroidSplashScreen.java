/*
 * Splash-screen variant that applies the post-splash theme, watches the decor view for the
 * platform splash view, and stops the content view from drawing until the current SplashCondition
 * returns false; attachTo swaps out any earlier pre-draw listener before adding a new one.
 */
package app.base;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import kotlin.jvm.internal.Intrinsics;

// Android 12+ 实现
public final class AndroidSplashScreen extends BaseSplashScreen{
    /**
     * Null until the first attachTo; kept so a later attachTo can remove the listener it added
     * before.
     */
    public SplashPreDrawListener preDrawListener;
    public final SplashHierarchyListener hierarchyListener;
    public AndroidSplashScreen(Activity activity){
        super(activity);
        this.hierarchyListener = new SplashHierarchyListener(this, activity);
    }

    @Override
    public final void applyTheme() {
        Resources.Theme theme = activity.getTheme();
        Intrinsics.checkNotNullExpressionValue(theme, "activity.theme");
        this.applyPostSplashTheme(theme, new TypedValue());
        ViewGroup decor = (ViewGroup) this.activity.getWindow().getDecorView();
        decor.setOnHierarchyChangeListener(this.hierarchyListener);
    }

    @Override
    public final void attachTo(SplashCondition condition) {
        this.condition = condition;
        View content = this.activity.findViewById(android.R.id.content);
        ViewTreeObserver vt = content.getViewTreeObserver();
        // Removing a listener from a ViewTreeObserver that is no longer alive throws, so the old
        // listener is removed only while the observer is still alive.
        if(this.preDrawListener != null && vt.isAlive()){
            vt.removeOnPreDrawListener(this.preDrawListener);
        }
        this.preDrawListener = new SplashPreDrawListener(this, content, 1);
        vt.addOnPreDrawListener(this.preDrawListener);
    }
}
