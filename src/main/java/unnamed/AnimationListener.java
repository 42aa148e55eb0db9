/*
 * Callbacks for an animation's start, cancellation and end; none of them takes arguments.
 */
package unnamed;

public interface AnimationListener {
    void onAnimationStart();

    void onAnimationCancel();

    void onAnimationEnd();
}
