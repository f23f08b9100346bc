/*
 * Renders one tappable, pill-shaped sheet title for an index inside a lazy list item scope;
 * tapping launches a coroutine in the supplied scope that scrolls the list state to the item's row
 * and then records the item in the shared click state.
 */
package app.analytics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LazyItemsContent(
    private val items: List<ListItem>,
    private val scope: CoroutineScope,
    private val map: Map<*, *>,
    private val listState: LazyListState,
    private val clickState: MutableState<Any?>
) {
    @Composable
    fun LazyItemScope.renderItem(index: Int) {
        // The index must lie within items, otherwise this lookup throws.
        val item = items[index]
        Surface(
            shape = RoundedCornerShape(50),
            color = AppColors.surfaceColor(),
            // The click handler is only rebuilt when the scope, item, map or list state change.
            modifier = Modifier.clickable(
                onClick = remember<() -> Unit>(scope, item, map, listState) {
                    {
                        scope.launch {
                            // Scrolling suspends until the animation finishes, so the click state
                            // is set only afterwards; a cancelled scroll throws and leaves it
                            // unchanged.
                            listState.animateScrollToItem(item.rowIndex)
                            clickState.value = item
                        }
                    }
                }
            )
        ) {
            // The sheet title is shown wrapped in corner brackets.
            SheetsBody.TV_CELL_TITLE(
                text = "【${item.sheetTitle}】",
                modifier = Modifier.padding(horizontal = 4.dp)
            )
        }
    }
}
