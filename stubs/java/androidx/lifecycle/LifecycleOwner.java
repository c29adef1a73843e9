// Stand-in for AndroidX lifecycle-common: androidx.lifecycle.LifecycleOwner.
package androidx.lifecycle;

/**
 * Something with an Android lifecycle; here the activity that owns back callbacks.
 */
public interface LifecycleOwner {}
