/*
 * Checks the profile edit sheet: a typed name and a picked icon are written to the model, and each
 * icon glyph draws visible detail inside its body. The model is loaded before composition, and the
 * first profile is the one edited. Icons are captured as bitmaps, and two pixels per glyph are
 * compared to show that the detail differs from the body around it.
 */
package io.github.talvinor.contour.ui.sheets

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.ProfileNames
import io.github.talvinor.contour.model.ProfileStore
import io.github.talvinor.contour.model.load
import io.github.talvinor.contour.ui.ContourTheme
import io.github.talvinor.contour.ui.kit.Haptics
import io.github.talvinor.contour.ui.kit.LocalHaptics
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditSheetTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun renamesAProfileAndPicksItsIcon() {
        val model = AppModel(ProfileStore(context.filesDir), ProfileNames(context), MainScope())
        runBlocking { model.load() }
        val id = model.profiles[0].id
        compose.setContent {
            ContourTheme(false) {
                // Both callbacks do nothing; results are read from the model afterwards.
                CompositionLocalProvider(LocalHaptics provides Haptics(context)) { EditSheet(model, id, {}, { _, _ -> }) }
            }
        }

        compose.onNodeWithTag("edit_name").performTextReplacement("Bass")
        compose.onNodeWithTag("edit_icon").performClick()
        // Each glyph's inner detail shows on its body: a body point, then a detail point, in 24 units.
        val unit = 30f / 24f * compose.density.density
        mapOf(
            "keys" to floatArrayOf(6f, 16f, 9f, 9f),
            "guitar" to floatArrayOf(8f, 12f, 12f, 13f),
            "radio" to floatArrayOf(18f, 8f, 11.5f, 11f),
            "game" to floatArrayOf(12.5f, 14.5f, 9.5f, 12f),
            "gem" to floatArrayOf(9f, 12f, 12f, 14f),
        ).forEach { (key, p) ->
            val image = compose.onNodeWithTag("icon_$key").captureToImage().asAndroidBitmap()
            // Maps a grid point to a pixel measured from the image centre, where grid 12 is the
            // centre. At density 2, the point (18, 8) lands 15 px right of and 10 px above the
            // centre.
            fun at(x: Float, y: Float) = image.getPixel((image.width / 2f + (x - 12f) * unit).toInt(), (image.height / 2f + (y - 12f) * unit).toInt())
            // The key is the failure message; differing colours show the detail is drawn over the
            // body.
            assertNotEquals(key, at(p[0], p[1]), at(p[2], p[3]))
        }
        compose.onNodeWithTag("icon_guitar").performClick()
        compose.waitForIdle()

        // Name and icon are checked on the stored profile, so both edits must have reached the
        // model.
        assertEquals("Bass", model.byId(id)?.name)
        assertEquals("guitar", model.byId(id)?.icon)
    }
}
