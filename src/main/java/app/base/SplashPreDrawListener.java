/*
 * Pre-draw listener whose kind decides how target is read. Kinds 0 and 1 hold back drawing for a
 * BaseSplashScreen or an AndroidSplashScreen, and once the condition turns false they remove
 * themselves and let the frame draw. Every other kind works with an h0_2 target and always returns
 * true.
 */
package app.base;

import android.view.View;
import android.view.ViewTreeObserver;

import io.sentry.android.replay.ReplayIntegration;
import io.sentry.android.replay.h0_2;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SplashPreDrawListener implements ViewTreeObserver.OnPreDrawListener{
    public final int kind;
    public final Object target;
    public final View view;
    public SplashPreDrawListener(Object target,View view,int kind){
        this.kind = kind;
        this.target = target;
        this.view = view;
    }
    @Override
    public final boolean onPreDraw() {
        switch (this.kind){
            case 0:
                // Returning false cancels this frame, so the content stays hidden until a later
                // pass finds the condition false.
                if(!((BaseSplashScreen)this.target).condition.isSplashEnabled()){
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }else
                    return false;
            case 1:
                if(!((AndroidSplashScreen)this.target).condition.isSplashEnabled()){
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }else
                    return false;
        }
        h0_2 rcd = (h0_2)this.target;
        Reference<View> ref = (WeakReference<View>)CollectionsKt.lastOrNull(rcd.g);
        // If the list rcd.g is empty, its last reference was cleared, or that reference holds a
        // different view, d1.a_2.n0 is called with this view and listener.
        if(!Intrinsics.areEqual(this.view, ref != null ? ref.get() : null))
            d1.a_2.n0(view, this);
        else{
            Intrinsics.checkNotNullParameter(this.view, "<this>");
            // A view of zero width or height waits for a later pass. Otherwise a change of size
            // updates rcd.h and calls Z with the new width and height; for example, going from
            // 1080x2400 to 1080x1920 calls Z(1080, 1920), and an unchanged size calls nothing.
            if(!(this.view.getWidth() <= 0  || this.view.getHeight() <= 0)){
                d1.a_2.n0(this.view, this);
                if(this.view.getWidth() != rcd.h.x || this.view.getHeight() != rcd.h.y){
                    rcd.h.set(this.view.getWidth(), this.view.getHeight());
                    int w = this.view.getWidth();
                    int h = this.view.getHeight();
                    ReplayIntegration r = (ReplayIntegration)rcd.c;
                    r.Z(w, h);
                }
            }
        }
        return true;
    }
}
