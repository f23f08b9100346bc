package app.analytics

/** A jump target of a list: the row [rowIndex] whose section is [sheetTitle]. */
data class ListItem(val rowIndex: Int, val sheetTitle: String)
