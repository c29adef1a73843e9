/*
 * Empty abstract AccessibilityActionBase subtype, passed alongside the scroll-to-position action.
 */
package app.accessibility;

import app.hotupdate.AccessibilityActionBase;

public abstract class ScrollToPositionAction extends AccessibilityActionBase {
}
