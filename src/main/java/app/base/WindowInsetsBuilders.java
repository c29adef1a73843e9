/*
 * Static helpers that create a WindowInsets.Builder, either empty or copied from existing insets,
 * and set its system-window and stable insets; each setter changes the builder it is given.
 */
package app.base;

import android.graphics.Insets;
import android.view.WindowInsets;

public abstract class WindowInsetsBuilders {
    public static WindowInsets.Builder newBuilder(){
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newBuilderFrom(WindowInsets ins){
        return new WindowInsets.Builder(ins);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets st){
        builder.setSystemWindowInsets(st);
    }

    public static void setStableInsets(WindowInsets.Builder builder,Insets st){
        builder.setStableInsets(st);
    }
}
