// Stand-in for androidx.fragment's y_2: the lifecycle dispatch calls g() for a registered callback;
// this host registers none, so it does nothing.
package androidx.fragment.app;

public final class y_2 {
    private y_2() {
    }

    public static void g() {
    }
}
