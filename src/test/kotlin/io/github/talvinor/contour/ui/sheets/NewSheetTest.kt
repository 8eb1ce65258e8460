/*
 * Drives the new-profile sheet under Robolectric with native graphics. The test builds a loaded
 * AppModel and a DacEditor with no DAC attached, and puts one peak-filter line on the system
 * clipboard before the sheet is composed. It then taps the empty action and the paste action. Each
 * tap should append one profile after those already there, in tap order, and call the sheet's
 * creation callback. The DAC import action stays disabled.
 */
package io.github.talvinor.contour.ui.sheets

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.DacEditor
import io.github.talvinor.contour.model.ProfileNames
import io.github.talvinor.contour.model.ProfileStore
import io.github.talvinor.contour.model.load
import io.github.talvinor.contour.ui.ContourTheme
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import io.github.talvinor.contour.usb.AppConfig
import io.github.talvinor.contour.usb.DeviceController
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewSheetTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun makesAnEmptyProfileAndOneFromTheClipboardsText() {
        // The store writes under the app's files directory. runBlocking waits for load, so the
        // profile count read later starts from the loaded list.
        val model = AppModel(ProfileStore(context.filesDir), ProfileNames(context), MainScope())
        runBlocking { model.load() }
        // No USB shadows are configured for this test, so the controller sees no DAC. The last
        // assertion depends on that.
        val editor = DacEditor(model, DeviceController(context, AppConfig(context)), MainScope())
        context.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("EQ", "Filter 1: ON PK Fc 800 Hz Gain 2 dB Q 1.4"))
        // This counts calls of NewSheet's fourth argument, the callback the sheet fires for each
        // profile it makes. Two taps should give 2.
        var made = 0
        compose.setContent {
            ContourTheme(false) {
                CompositionLocalProvider(LocalHaptics provides Haptics(context)) { NewSheet(model, editor, {}, { made++ }, {}) }
            }
        }
        // New profiles are appended, so the first one made sits at index before and the pasted one
        // at before + 1.
        val before = model.profiles.size
        compose.onNodeWithTag("new_empty").performClick()
        compose.onNodeWithText("1 filter on the clipboard", substring = true).assertExists()
        compose.onNodeWithTag("new_paste").performClick()
        // The paste is waited on before the model is read, so the profile it adds is already in
        // the list.
        compose.waitForIdle()
        assertEquals(before + 2, model.profiles.size)
        // The empty profile holds exactly one band, at 0 dB gain.
        assertEquals(listOf(0.0), model.profiles[before].bands.map { it.gainDb })
        val pasted = model.profiles[before + 1].bands.single()
        // The clipboard line maps PK to PEAK, Fc 800 to 800 Hz, Gain 2 to 2 dB and Q 1.4 to 1.4.
        assertEquals(listOf(FilterType.PEAK, 800.0, 2.0, 1.4), listOf(pasted.type, pasted.freqHz, pasted.gainDb, pasted.q))
        assertEquals(2, made)
        // With no DAC there is nothing to import from it.
        compose.onNodeWithTag("new_dac").assertIsNotEnabled()
    }
}
