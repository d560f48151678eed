// Stand-in for the Kotlin runtime's p_2, a mutable reference to one object.
package kotlin.jvm.internal;

public final class p_2 {
    public Object element;
}
