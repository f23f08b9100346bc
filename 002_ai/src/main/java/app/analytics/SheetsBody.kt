/*
 * Draws a sheet cell title as themed Material text; callers may pass a modifier to place it.
 */
package app.analytics

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Text styles of list sheets. */
object SheetsBody {
    /** A cell title. */
    @Suppress("FunctionName")
    @Composable
    fun TV_CELL_TITLE(text: String, modifier: Modifier = Modifier) {
        // The style comes from the nearest MaterialTheme, so titles follow that theme's labelLarge
        // setting.
        Text(text, modifier = modifier, style = MaterialTheme.typography.labelLarge)
    }
}
