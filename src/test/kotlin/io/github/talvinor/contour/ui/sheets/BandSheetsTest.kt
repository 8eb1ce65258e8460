/*
 * Checks the band editing sheets against a loaded AppModel. The value sheet rejects text that is
 * not a number, then stores a typed number as the first band's gain and closes. The band sheet
 * turns a band off and then deletes it. model builds the model over the app's files directory and
 * loads it blocking before anything is composed, so current is set when a sheet opens.
 */
package io.github.talvinor.contour.ui.sheets

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.R
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.ProfileNames
import io.github.talvinor.contour.model.ProfileStore
import io.github.talvinor.contour.model.load
import io.github.talvinor.contour.ui.ContourTheme
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.ui.tune.Param
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BandSheetsTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun model() = AppModel(ProfileStore(context.filesDir), ProfileNames(context), MainScope()).also {
        runBlocking { it.load() }
    }

    @Test
    fun valueSheetRefusesTextThatIsNoNumberThenSetsTheGain() {
        val model = model()
        val open = mutableStateOf(true)
        compose.setContent {
            ContourTheme(false) {
                // The sheet is composed only while open is true and its dismiss callback clears
                // that flag, so open.value shows whether the sheet closed.
                if (open.value) ParamSheet(model, Param.GAIN) { open.value = false }
            }
        }
        compose.onNodeWithTag("value_input").performTextReplacement("loud")
        compose.onNodeWithTag("value_done").performClick()
        // After "loud", the sheet shows the enter-a-number message and stays open.
        compose.onNodeWithText(context.getString(R.string.preamp_enter_number)).assertExists()
        compose.onNodeWithTag("value_input").performTextReplacement("-4.5")
        compose.onNodeWithTag("value_done").performClick()
        compose.waitForIdle()

        assertFalse(open.value)
        // The typed -4.5 must reach the first band of the current profile unchanged, to within
        // 1e-9.
        assertEquals(-4.5, model.current!!.bands[0].gainDb, 1e-9)
    }

    @Test
    fun bandSheetTurnsABandOffAndDeletesIt() {
        val model = model()
        // The band count is taken before deleting, so the check is relative to whatever the loaded
        // profile holds.
        val before = model.current!!.bands.size
        compose.setContent {
            ContourTheme(false) {
                CompositionLocalProvider(LocalHaptics provides Haptics(context)) {
                    // Sheet for band index 0, with a close callback that does nothing.
                    BandSheet(model, 0) {}
                }
            }
        }
        compose.onNodeWithTag("band_toggle").performClick()
        compose.waitForIdle()
        // The toggle must change band 0 in the model itself, not only in the sheet.
        assertFalse(model.current!!.bands[0].enabled)
        compose.onNodeWithTag("band_delete").performClick()
        compose.waitForIdle()
        assertEquals(before - 1, model.current!!.bands.size)
    }
}
