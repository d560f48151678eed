// Stand-in for androidx.fragment's Fragment: only the parent manager that the lifecycle dispatch reads.
package androidx.fragment.app

/**
 * Here the manager is given at construction and is always present, whereas androidx Fragment
 * throws from getParentFragmentManager before it is attached.
 */
open class Fragment(val parentFragmentManager: FragmentManager)
