/*
 * Gathers helpers used with the Sentry SDK: reading and writing the common fields of a base event
 * by JSON key, turning an Android view into a replay hierarchy node with visibility and masking
 * decided on the way, loading classes by name without letting failures escape, and making a
 * per-replay cache folder. readBaseEventField and serializeBaseEvent map the same keys to the same
 * event fields, except that contexts are merged into the existing object on read. Instances carry
 * an index and implement several SDK callback interfaces, mostly with empty bodies or pass-through
 * returns.
 */
package app.hotupdate;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.text.Layout;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import garlara.z4aio2sly0njxt.sdi3c4t1vxwgq.g67rvwbc0tnmn.R;

import io.sentry.ILogger;
import io.sentry.a5;
import io.sentry.android.core.SentryAndroidOptions;
import io.sentry.g5;
import io.sentry.l3;
import io.sentry.m3;
import io.sentry.protocol.i0_2;
import io.sentry.s5;
import io.sentry.t1_2;
import io.sentry.t6;
import io.sentry.v4;
import io.sentry.y5;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * In the shown methods the client-report and log hooks do nothing, f hands back its envelope and d
 * builds a transport, so none of them depend on index.
 */
public final class SentryHooks implements LogListener, t1_2, io.sentry.logger.b_2, io.sentry.metrics.b_2,
        io.sentry.clientreport.f_2, io.sentry.hints.i_2 {
    /**
     * Fixed at construction; LogListener.NOOP uses 0 and no shown method reads it.
     */
    public final int index;

    public SentryHooks(int index) {
        this.index = index;
    }

    // Reads one field of a base event; returns false for names it does not know.
    public static boolean readBaseEventField(v4 event, String name, l3 reader, ILogger logger) {
        // Each known key consumes its value from the reader and stores it on the event; for an
        // unknown key nothing is read and false is returned, leaving that value for the caller to
        // consume.
        switch (name) {
            case "debug_meta":
                event.n = (io.sentry.protocol.e_2) androidx.lifecycle.w_2.c(6, reader, logger);
                return true;
            case "server_name":
                event.k = reader.T();
                return true;
            case "contexts": {
                io.sentry.protocol.d_2 contexts = io.sentry.profilemeasurements.b_2.e(reader, logger);
                // Unlike the other keys, the parsed contexts are handed to the existing object in
                // field b through l rather than replacing the field.
                event.b.l(contexts);
                return true;
            }
            case "environment":
                event.g = reader.T();
                return true;
            case "breadcrumbs":
                event.m = reader.w(logger, new io.sentry.e_2(0));
                return true;
            case "sdk":
                event.c = (io.sentry.protocol.t_2) androidx.lifecycle.w_2.c(21, reader, logger);
                return true;
            case "dist":
                event.l = reader.T();
                return true;
            case "tags":
                event.e = io.sentry.util.b_2.a((Map) reader.Q());
                return true;
            case "user":
                event.i = (i0_2) reader.F(logger, new io.sentry.protocol.c0_2(4));
                return true;
            case "extra":
                event.o = io.sentry.util.b_2.a((Map) reader.Q());
                return true;
            case "event_id":
                event.a = (io.sentry.protocol.v_2) androidx.lifecycle.w_2.c(23, reader, logger);
                return true;
            case "release":
                event.f = reader.T();
                return true;
            case "request":
                event.d = (io.sentry.protocol.q_2) androidx.lifecycle.w_2.c(18, reader, logger);
                return true;
            case "platform":
                event.h = reader.T();
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds one replay node: a visibility pass yields a flag and the global visible rect, a mask
     * pass sets shouldMask, then the view's type chooses the node class. Elevation accumulates
     * down the tree, adding the parent's c to the view's own: a parent c of 4.0 and a view
     * elevation of 2.0 give 6.0, and a null parent adds 0.
     */
    public static io.sentry.android.replay.viewhierarchy.h_2 fromView(View view,
            io.sentry.android.replay.viewhierarchy.h_2 parent, int distance, y5 options) {
        // A view counts as visible only if it is attached, shown in its window and no ancestor hides it.
        Pair visibility;
        visibilityCheck: {
            // A detached view or a hidden window is treated as not visible, with no rect.
            if (view.isAttachedToWindow() && view.getWindowVisibility() == View.VISIBLE) {
                // Walks from the view up through its ancestors and stops at the first parent that
                // is not a View, which includes null.
                for (Object current = view; current instanceof View; current = ((View) current).getParent()) {
                    View currentView = (View) current;
                    // Transition alpha exists only from API 29 (Q); on older versions 1.0 is used,
                    // so only alpha and visibility count there.
                    float transitionAlpha = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? currentView.getTransitionAlpha() : 1.0F;
                    // One hidden ancestor is enough: alpha or transition alpha of 0 or less, or
                    // visibility INVISIBLE or GONE anywhere in the chain, makes the whole view
                    // invisible.
                    if (currentView.getAlpha() <= 0.0F || transitionAlpha <= 0.0F || currentView.getVisibility() != View.VISIBLE) {
                        visibility = new Pair(Boolean.FALSE, null);
                        break visibilityCheck;
                    }
                }
                Rect rect = new Rect();
                // getGlobalVisibleRect returns false when the view is fully clipped, yet the rect
                // is still kept, so a node can be marked invisible while carrying a non-null rect.
                Boolean globalVisible = view.getGlobalVisibleRect(rect, new Point());
                visibility = new Pair(globalVisible, rect);
            } else {
                visibility = new Pair(Boolean.FALSE, null);
            }
        }
        boolean isVisible = (Boolean) visibility.getFirst();
        Rect visibleRect = (Rect) visibility.getSecond();

        // Explicit unmask wins over explicit mask; otherwise the configured view classes decide.
        boolean shouldMask = false;
        // Invisible views are never masked, because the tag and class checks run only when
        // isVisible is true.
        if (isVisible) {
            Object tag = view.getTag();
            String tagText = tag instanceof String ? (String) tag : null;
            // The string tag is matched as a lowercase substring, so a tag such as "Header
            // Sentry-Unmask" counts; the sentry_privacy tag must equal "unmask" exactly.
            if ((tagText != null && StringsKt.contains(tagText.toLowerCase(Locale.ROOT), "sentry-unmask", false))
                    || Intrinsics.areEqual(view.getTag(R.id.sentry_privacy), "unmask")) {
                options.f();
            } else {
                Object maskTag = view.getTag();
                String maskTagText = maskTag instanceof String ? (String) maskTag : null;
                if ((maskTagText != null && StringsKt.contains(maskTagText.toLowerCase(Locale.ROOT), "sentry-mask", false))
                        || Intrinsics.areEqual(view.getTag(R.id.sentry_privacy), "mask")) {
                    options.f();
                    shouldMask = true;
                } else {
                    // Both class sets are checked against the view's class and every superclass,
                    // so listing a base class covers subclasses; the unmask set is checked first,
                    // so a class found in both sets leaves the view unmasked.
                    boolean unmaskedByClass = false;
                    CopyOnWriteArraySet unmaskClasses = options.b;
                    for (Class type = view.getClass(); type != null; type = type.getSuperclass()) {
                        if (unmaskClasses.contains(type.getName())) {
                            unmaskedByClass = true;
                            break;
                        }
                    }
                    if (!unmaskedByClass) {
                        CopyOnWriteArraySet maskClasses = options.a;
                        for (Class type = view.getClass(); type != null; type = type.getSuperclass()) {
                            if (maskClasses.contains(type.getName())) {
                                shouldMask = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            Layout layout = textView.getLayout();
            io.sentry.android.replay.util.a_2 textLayout =
                    layout != null ? new io.sentry.android.replay.util.a_2(layout) : null;
            // OR-ing in 0xff000000 forces the alpha byte to opaque: a colour of 0x80FF0000 becomes
            // 0xFFFF0000.
            Integer textColor = textView.getCurrentTextColor() | 0xff000000;
            int paddingLeft = textView.getTotalPaddingLeft();
            int paddingTop;
            try {
                paddingTop = textView.getTotalPaddingTop();
            } catch (NullPointerException e) {
                paddingTop = textView.getExtendedPaddingTop();
            }
            float x = textView.getX();
            float y = textView.getY();
            int width = textView.getWidth();
            int height = textView.getHeight();
            float parentElevation = parent != null ? parent.c : 0.0F;
            float elevation = textView.getElevation() + parentElevation;
            return new io.sentry.android.replay.viewhierarchy.g_2(textLayout, textColor, paddingLeft, paddingTop, x, y,
                    width, height, elevation, distance, parent, shouldMask, true, isVisible, visibleRect);
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            int width = imageView.getWidth();
            int height = imageView.getHeight();
            float elevation = (parent != null ? parent.c : 0.0F) + imageView.getElevation();
            // Only masked images with real bitmap content are treated as important.
            boolean isImportant = true;
            if (shouldMask) {
                Drawable drawable = imageView.getDrawable();
                if (drawable != null && !(drawable instanceof InsetDrawable) && !(drawable instanceof ColorDrawable)
                        && !(drawable instanceof VectorDrawable) && !(drawable instanceof GradientDrawable)) {
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap == null || bitmap.isRecycled() || bitmap.getHeight() <= 10 || bitmap.getWidth() <= 10) {
                            isImportant = false;
                        }
                    }
                } else {
                    isImportant = false;
                }
            } else {
                isImportant = false;
            }
            return new io.sentry.android.replay.viewhierarchy.e_2(width, height, elevation, parent, isImportant,
                    isVisible, visibleRect);
        }
        if (view instanceof SurfaceView) {
            // The node holds the SurfaceView only weakly, so keeping the node does not keep the
            // view reachable.
            WeakReference reference = new WeakReference<>(view);
            float x = view.getX();
            float y = view.getY();
            int width = view.getWidth();
            int height = view.getHeight();
            float parentElevation = parent != null ? parent.c : 0.0F;
            float elevation = view.getElevation() + parentElevation;
            return new io.sentry.android.replay.viewhierarchy.f_2(reference, x, y, width, height, elevation, distance,
                    parent, shouldMask, isVisible, visibleRect);
        }
        // Any view that is not a TextView, ImageView or SurfaceView falls through to this generic
        // node.
        int width = view.getWidth();
        int height = view.getHeight();
        float parentElevation = parent != null ? parent.c : 0.0F;
        float elevation = view.getElevation() + parentElevation;
        return new io.sentry.android.replay.viewhierarchy.d_2(width, height, elevation, parent, shouldMask, isVisible,
                visibleRect);
    }

    /**
     * With null options the logger is null, so loadClass still returns null on failure but logs
     * nothing.
     */
    public static boolean isClassAvailableFor(t6 options, String className) {
        return isClassAvailable(className, options != null ? options.getLogger() : null);
    }

    public static boolean isClassAvailable(String className, ILogger logger) {
        // Passes initialize false, so the check tells only whether the class can be found and its
        // static initializer does not run.
        return loadClass(logger, className, false) != null;
    }

    public static Class loadNdkClass(ILogger logger) {
        // Passes initialize true, so the class's static initializer runs here, and any error it
        // throws is caught and logged by loadClass instead of reaching the caller.
        return loadClass(logger, "io.sentry.android.ndk.SentryNdk", true);
    }

    /**
     * Resolves the name through this class's class loader and returns null on any failure: a
     * missing class is logged at INFO, an UnsatisfiedLinkError or any other Throwable at ERROR
     * along with the exception.
     */
    public static Class loadClass(ILogger logger, String className, boolean initialize) {
        try {
            return Class.forName(className, initialize, SentryHooks.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            if (logger != null) {
                logger.e(s5.INFO, androidx.lifecycle.w_2.e("Class not available: ", className));
            }
        } catch (UnsatisfiedLinkError e) {
            if (logger != null) {
                logger.d(s5.ERROR, "Failed to load (UnsatisfiedLinkError) " + className, e);
            }
        } catch (Throwable e) {
            if (logger != null) {
                logger.d(s5.ERROR, "Failed to initialize " + className, e);
            }
        }
        return null;
    }

    /**
     * The folder name is "replay_" followed by the id's string form, so a cache path of "/c" gives
     * "/c/replay_<id>". The mkdirs result is ignored, so a File is returned even if creation
     * failed; a null or empty cache path logs a warning and returns null.
     */
    public static File replayCacheDir(t6 options, io.sentry.protocol.v_2 replayId) {
        String cacheDirPath = options.getCacheDirPath();
        File file;
        if (cacheDirPath != null && cacheDirPath.length() != 0) {
            file = new File(cacheDirPath, "replay_" + replayId);
            file.mkdirs();
        } else {
            options.getLogger().e(s5.WARNING, "SentryOptions.cacheDirPath is not set, session replay is no-op");
            file = null;
        }
        return file;
    }

    /**
     * Requires the writer to be an i.a0_2, otherwise the cast throws. Contexts are always written;
     * the other object and string fields only when non-null, and tags, breadcrumbs and extra only
     * when also non-empty. Strings go through y and objects through v with the logger; field j is
     * not written.
     */
    public static void serializeBaseEvent(v4 event, m3 writer, ILogger logger) {
        i.a0_2 jsonWriter = (i.a0_2) writer;
        if (event.a != null) {
            jsonWriter.m("event_id");
            jsonWriter.v(logger, event.a);
        }
        jsonWriter.m("contexts");
        jsonWriter.v(logger, event.b);
        if (event.c != null) {
            jsonWriter.m("sdk");
            jsonWriter.v(logger, event.c);
        }
        if (event.d != null) {
            jsonWriter.m("request");
            jsonWriter.v(logger, event.d);
        }
        Map tags = event.e;
        if (tags != null && !tags.isEmpty()) {
            jsonWriter.m("tags");
            jsonWriter.v(logger, event.e);
        }
        if (event.f != null) {
            jsonWriter.m("release");
            jsonWriter.y(event.f);
        }
        if (event.g != null) {
            jsonWriter.m("environment");
            jsonWriter.y(event.g);
        }
        if (event.h != null) {
            jsonWriter.m("platform");
            jsonWriter.y(event.h);
        }
        if (event.i != null) {
            jsonWriter.m("user");
            jsonWriter.v(logger, event.i);
        }
        if (event.k != null) {
            jsonWriter.m("server_name");
            jsonWriter.y(event.k);
        }
        if (event.l != null) {
            jsonWriter.m("dist");
            jsonWriter.y(event.l);
        }
        List breadcrumbs = event.m;
        if (breadcrumbs != null && !breadcrumbs.isEmpty()) {
            jsonWriter.m("breadcrumbs");
            jsonWriter.v(logger, event.m);
        }
        if (event.n != null) {
            jsonWriter.m("debug_meta");
            jsonWriter.v(logger, event.n);
        }
        Map extra = event.o;
        if (extra != null && !extra.isEmpty()) {
            jsonWriter.m("extra");
            jsonWriter.v(logger, event.o);
        }
    }

    /**
     * The client-report hooks a, b, e and g all discard their arguments.
     */
    @Override
    public void a(io.sentry.clientreport.d_2 reason, a5 envelope) {}

    @Override
    public void b(io.sentry.clientreport.d_2 reason, io.sentry.n_2 category) {}

    @Override
    public void log(String source, String message, Integer code) {}

    @Override
    public io.sentry.transport.g_2 d(SentryAndroidOptions options, i.a0_2 details) {
        return new io.sentry.transport.c_2(options, new io.sentry.transport.o_2(options), options.getTransportGate(),
                details);
    }

    @Override
    public void e(io.sentry.clientreport.d_2 reason, io.sentry.n_2 category, long count) {}

    /**
     * Returns the same envelope, unchanged.
     */
    @Override
    public a5 f(a5 envelope) {
        return envelope;
    }

    @Override
    public void g(io.sentry.clientreport.d_2 reason, g5 item) {}

    /**
     * Nothing is cached: each call returns a new g_2 wrapping an h_2 built from this object, the
     * androidx ScrollingView class name, the options and 0.
     */
    public io.sentry.util.g_2 scrollingViewCheck(SentryAndroidOptions options) {
        return new io.sentry.util.g_2(new io.sentry.util.h_2(this, "androidx.core.view.ScrollingView", options, 0));
    }
}
