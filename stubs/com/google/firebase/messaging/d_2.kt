// Stand-in for d_2, the callback that a platform-view resize is answered through.
package com.google.firebase.messaging

open class d_2
