/*
 * Draws one tab per title and writes the clicked tab's index into the shared MutableIntState,
 * which also decides which tab shows as selected.
 */
package com.valmevan.app

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun ReportTabsContent(
    reportTabs: List<String>,
    selectedReport: MutableIntState,
) {
    // Selection goes by list position, so reordering titles changes what each stored index means.
    reportTabs.forEachIndexed { index, title ->
        Tab(
            selected = selectedReport.intValue == index,
            onClick = remember(index) { { selectedReport.intValue = index } },
            text = { Text(title) },
            selectedContentColor = Color(0xFF3B82F6),
            unselectedContentColor = Color(0xFF6B7280),
        )
    }
}
