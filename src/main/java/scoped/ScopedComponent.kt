package scoped

import android.content.Context
import androidx.lifecycle.w0_2

/** A component that lives as long as its [owner]. */
class ScopedComponent(val context: Context, val owner: w0_2)
