/*
 * A single predicate polled by the pre-draw listeners; true keeps drawing held back.
 */
package app.base;

/**
 * 启动画面是否继续保持显示的条件
 */
public interface SplashCondition {
    boolean isSplashEnabled();
}
