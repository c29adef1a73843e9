package app.hotupdate;

/**
 * Base of the accessibility action argument types; they only serve as class tags and add no
 * members.
 */
public abstract class AccessibilityActionBase {
}
