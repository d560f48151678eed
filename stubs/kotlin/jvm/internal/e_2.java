// Stand-in for the Kotlin runtime's e_2, a class reference: cast() checks a value against its class.
package kotlin.jvm.internal;

public final class e_2 {
    public final Class<?> jClass;

    public e_2(Class<?> jClass) {
        this.jClass = jClass;
    }

    public Object cast(Object value) {
        return jClass.cast(value);
    }
}
