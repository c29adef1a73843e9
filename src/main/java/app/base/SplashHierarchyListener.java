/*
 * Watches the decor view for an added SplashScreenView. When one appears, it computes system
 * window insets for that view's root from empty insets, then unregisters itself so later child
 * views are ignored. AndroidSplashScreen.applyTheme installs it, so the check runs once for each
 * applyTheme call.
 */
package app.base;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.window.SplashScreenView;

import kotlin.jvm.internal.Intrinsics;

public final class SplashHierarchyListener implements ViewGroup.OnHierarchyChangeListener{
    public final AndroidSplashScreen owner;
    public final Activity activity;
    public SplashHierarchyListener(AndroidSplashScreen owner, Activity activity){
        this.owner = owner;
        this.activity = activity;
    }
    @Override
    public final void onChildViewAdded(View parent, View child) {
        if(child instanceof SplashScreenView){
            SplashScreenView scv = (SplashScreenView)child;
            Intrinsics.checkNotNullParameter(scv, "child");
            WindowInsets insets = WindowInsetsBuilders.newBuilder().build();
            Intrinsics.checkNotNullExpressionValue(insets, "Builder().build()");
            // The rect is an out-parameter, which computeSystemWindowInsets fills with the insets
            // that stay local to the view.
            Rect rect = new Rect(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
            if(insets == scv.getRootView().computeSystemWindowInsets(insets, rect)){
                rect.isEmpty();
            }
            ((ViewGroup) this.activity.getWindow().getDecorView()).setOnHierarchyChangeListener(null);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
    }
}
