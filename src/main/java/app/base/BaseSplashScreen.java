package app.base;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * The splash is held while condition returns true. The default condition returns false, so nothing
 * is held until attachTo.
 */
public class BaseSplashScreen {
    public final Activity activity;
    public SplashCondition condition;

    public BaseSplashScreen(Activity a){
        Intrinsics.checkNotNullParameter(a, "activity");
        this.activity = a;
        this.condition = new SentryProxy(0);
    }

    /**
     * Resolves the splash attributes, then switches to the post-splash theme.
     */
    public void applyTheme(){
        TypedValue typedValue = new TypedValue();
        Resources.Theme resources = this.activity.getTheme();
        resources.resolveAttribute(R.attr.windowSplashScreenBackground, typedValue, true);
        if(resources.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, typedValue, true)) {
            resources.getDrawable(typedValue.resourceId);
        }
        resources.resolveAttribute(R.attr.splashScreenIconSize, typedValue, true);
        this.applyPostSplashTheme(resources, typedValue);
    }

    /**
     * Each call adds another listener. Earlier ones only go away once the condition turns false.
     */
    public void attachTo(SplashCondition c){
        this.condition = c;
        View content = this.activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new SplashPreDrawListener(this, content, 0));
    }

    /**
     * The theme changes only if the attribute exists with a nonzero resource id; otherwise the
     * current theme stays.
     */
    public final void applyPostSplashTheme(Resources.Theme resources, TypedValue typedValue){
        if(resources.resolveAttribute(R.attr.postSplashScreenTheme, typedValue, true)){
            int currentSplashTheme = typedValue.resourceId;
            if(currentSplashTheme != 0)
                this.activity.setTheme(currentSplashTheme);
        }
    }
}
