/*
 * Empty AccessibilityActionBase subtype, paired with next/previous HTML element actions.
 */
package app.accessibility;

import app.hotupdate.AccessibilityActionBase;

public abstract class MoveHtmlElementAction extends AccessibilityActionBase {
}
