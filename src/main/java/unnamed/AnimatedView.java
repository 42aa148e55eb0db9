/*
 * Holds a running animation object and a byte state. onAnimationFinished writes the pending state,
 * and the start callback leaves the view unchanged.
 */
package unnamed;

/**
 * A view state that changes through an animation: the running animation is kept in animation, and
 * the state it leads to is applied once it has finished.
 */
public class AnimatedView {
    public Object animation;
    public byte state;

    public static void onAnimationStarted(AnimatedView view) {
        // Nothing changes at the start; the pending state is applied at the end.
    }

    public static void onAnimationFinished(AnimatedView view, byte pendingState) {
        view.state = pendingState;
    }
}
