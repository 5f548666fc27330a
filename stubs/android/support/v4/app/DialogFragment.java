// Stand-in for the support library's DialogFragment: the platform DialogFragment; its one subclass, DateTimeDialog, uses none of its members.
package android.support.v4.app;

public class DialogFragment extends android.app.DialogFragment {
}
