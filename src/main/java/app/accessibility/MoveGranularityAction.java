/*
 * Empty AccessibilityActionBase subtype, paired with next/previous movement granularity actions.
 */
package app.accessibility;

import app.hotupdate.AccessibilityActionBase;

public abstract class MoveGranularityAction extends AccessibilityActionBase {
}
