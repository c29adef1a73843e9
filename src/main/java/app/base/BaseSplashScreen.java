/*
 * Default splash handling: it switches the activity to the theme named by postSplashScreenTheme
 * and holds back drawing of the content view until the SplashCondition given to attachTo returns
 * false. Until attachTo runs, the condition is a SentryProxy of kind 0, whose isSplashEnabled
 * returns false, so nothing is held back.
 */
package app.base;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.R;

import kotlin.jvm.internal.Intrinsics;

public class BaseSplashScreen {
    public final Activity activity;
    public SplashCondition condition;

    public BaseSplashScreen(Activity activity){
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.condition = new SentryProxy(0);
    }

    public void applyTheme(){
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = this.activity.getTheme();
        theme.resolveAttribute(R.attr.windowSplashScreenBackground, typedValue, true);
        if(theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, typedValue, true)) {
            theme.getDrawable(typedValue.resourceId);
        }
        theme.resolveAttribute(R.attr.splashScreenIconSize, typedValue, true);
        this.applyPostSplashTheme(theme, typedValue);
    }

    /**
     * The kind-0 listener reads the condition field on every pre-draw pass, so replacing the field
     * changes what each listener registered so far checks.
     */
    public void attachTo(SplashCondition condition){
        this.condition = condition;
        View content = this.activity.findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnPreDrawListener(new SplashPreDrawListener(this, content, 0));
    }

    public final void applyPostSplashTheme(Resources.Theme theme, TypedValue typedValue){
        // A resourceId of 0 means the attribute resolved to no theme resource, so setTheme is
        // skipped and the current theme stays.
        if(theme.resolveAttribute(R.attr.postSplashScreenTheme, typedValue, true)){
            int postSplashTheme = typedValue.resourceId;
            if(postSplashTheme != 0)
                this.activity.setTheme(postSplashTheme);
        }
    }
}
