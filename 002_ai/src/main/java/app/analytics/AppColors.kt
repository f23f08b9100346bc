package app.analytics

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Colours shared by the app's lists. */
object AppColors {
    /** Background of a selectable chip. */
    @Composable
    fun surfaceColor(): Color = MaterialTheme.colorScheme.surfaceVariant
}
