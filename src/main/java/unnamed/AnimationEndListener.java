/*
 * Tracks one animation for an owning view: start clears the cancel flag and notifies the owner,
 * cancel sets it, and only an end with no cancel clears the owner's animation and passes the
 * pending state on.
 */
package unnamed;

public final class AnimationEndListener implements AnimationListener {
    public boolean cancelled;
    public final AnimatedView owner;
    public byte pendingState;

    public AnimationEndListener(AnimatedView owner) {
        this.owner = owner;
        this.cancelled = false;
    }

    @Override
    public final void onAnimationStart() {
        AnimatedView.onAnimationStarted(this.owner);
        this.cancelled = false;
    }

    @Override
    public final void onAnimationCancel() {
        this.cancelled = true;
    }

    @Override
    public final void onAnimationEnd() {
        if (this.cancelled) {
            return;
        }
        // The owner's animation reference is cleared before its finish callback runs.
        this.owner.animation = null;
        AnimatedView.onAnimationFinished(this.owner, this.pendingState);
    }
}
