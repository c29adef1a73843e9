/*
 * Empty abstract AccessibilityActionBase subtype, passed as the ACTION_SET_TEXT marker class.
 */
package app.accessibility;

import app.hotupdate.AccessibilityActionBase;

public abstract class ExtraArgumentAction extends AccessibilityActionBase {
}
