/*
 * Holds one mutable public boolean that callers read and write directly.
 */
package app.hotupdate;

/** 可变的布尔状态标志。 */
public final class UpdateState {
    public boolean armed;
}
