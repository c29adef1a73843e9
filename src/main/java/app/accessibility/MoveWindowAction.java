/*
 * Empty abstract AccessibilityActionBase subtype, passed alongside the move-window action.
 */
package app.accessibility;

import app.hotupdate.AccessibilityActionBase;

public abstract class MoveWindowAction extends AccessibilityActionBase {
}
