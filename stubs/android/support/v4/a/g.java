// Stand-in for a support library fragment base (shrunk name g); its one subclass, DateTimeDialog, uses none of its members.
package android.support.v4.a;

public class g {
}
