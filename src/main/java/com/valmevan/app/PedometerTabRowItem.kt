/*
 * Builds a white tab-row item whose selected tab is read from the shared MutableIntState; the same
 * state and the tab labels go to ReportTabsContent to build the tabs.
 */
package com.valmevan.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color

internal fun pedometerTabRowItem(
    selectedTabIndex: MutableIntState,
    tabs: List<String>
): @Composable LazyItemScope.() -> Unit = {
    TabRow(
        selectedTabIndex = selectedTabIndex.intValue,
        containerColor = Color.White,
        contentColor = Color(0xFF1F2937),
        tabs = { ReportTabsContent(tabs, selectedTabIndex) }
    )
}
