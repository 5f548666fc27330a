// Stand-in for the support library's SimpleItemAnimator (shrunk name ah); the stand-in list does not animate.
package android.support.v7.widget;

public class ah {
    /** Whether row changes animate (supportsChangeAnimations); the stand-in list never animates. */
    public boolean m = true;
}
