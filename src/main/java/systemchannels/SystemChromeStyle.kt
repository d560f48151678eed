package systemchannels

/** Bar colours and icon brightness (0 unset, 1 dark, 2 light; see util.Support.parseBrightness). */
class SystemChromeStyle(
    val statusBarColor: Int?,
    val statusBarIconBrightness: Int,
    val statusBarContrastEnforced: Boolean?,
    val navigationBarColor: Int?,
    val navigationBarIconBrightness: Int,
    val navigationBarDividerColor: Int?,
    val navigationBarContrastEnforced: Boolean?,
)
