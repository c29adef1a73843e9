/*
 * Empty abstract AccessibilityActionBase subtype, passed alongside the set-progress action.
 */
package app.accessibility;

import app.hotupdate.AccessibilityActionBase;

public abstract class SetProgressAction extends AccessibilityActionBase {
}
