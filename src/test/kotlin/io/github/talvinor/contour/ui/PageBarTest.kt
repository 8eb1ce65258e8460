/*
 * Checks that tapping a PageBar tab drives a HorizontalPager. The composition holds a three-page
 * pager that starts on page 1, and a PageBar whose handler launches contourAppBlock with the
 * shared moving flag and the pager state. After a click on the tab tagged page_2 and an idle wait,
 * the pager must sit on page 2 and the flag must be false.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PageBarTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun tappingAPageMovesThePagerThereAndReleasesTheBar() {
        lateinit var state: PagerState
        // moving is the flag handed to contourAppBlock, and it must be false once the move has
        // finished.
        val moving = mutableStateOf(false)
        compose.setContent {
            ContourTheme(false) {
                CompositionLocalProvider(LocalHaptics provides Haptics(context)) {
                    // The remembered state is captured outside the composition so the test can
                    // read currentPage after the click.
                    state = rememberPagerState(initialPage = 1) { 3 }
                    val scope = rememberCoroutineScope()
                    Column {
                        HorizontalPager(state, Modifier.fillMaxWidth().height(200.dp)) { Text("page $it") }
                        // The page handler launches contourAppBlock in the composition's coroutine
                        // scope rather than calling it directly.
                        PageBar(state, listOf("DAC", "Library", "Tune"), { page ->
                            scope.launch { contourAppBlock(moving, page, state, 1) }
                        })
                    }
                }
            }
        }
        compose.onNodeWithTag("page_2").performClick()
        // waitForIdle lets the launched move and the recomposition settle before the page is read.
        compose.waitForIdle()
        assertEquals(2, state.currentPage)
        assertFalse(moving.value)
    }
}
