// Stand-in for the support library's SimpleItemAnimator; the stand-in list does not animate.
package android.support.v7.widget;

public class SimpleItemAnimator extends RecyclerView.ItemAnimator {
    /** Whether row changes animate; the stand-in list never animates. */
    private boolean supportsChangeAnimations = true;

    public boolean getSupportsChangeAnimations() {
        return supportsChangeAnimations;
    }

    public void setSupportsChangeAnimations(boolean supportsChangeAnimations) {
        this.supportsChangeAnimations = supportsChangeAnimations;
    }
}
