package app.accessibility;

import app.hotupdate.AccessibilityActionBase;

/**
 * Empty abstract AccessibilityActionBase subtype, passed alongside the ACTION_SET_SELECTION
 * action.
 */
public abstract class SetTextAction extends AccessibilityActionBase {
}
