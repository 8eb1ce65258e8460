/*
 * Checks that deleting a profile shows an undo snackbar, and that pressing its undo action puts
 * the profile back at its old place in the list. The model is built over the app's files directory
 * and loaded before anything is composed. The snackbar effect and host are then composed, so they
 * can react when the model deletes a profile.
 */
package io.github.talvinor.contour.ui

import android.content.Context
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.ProfileNames
import io.github.talvinor.contour.model.ProfileStore
import io.github.talvinor.contour.model.load
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UndoSnackbarTest {
    @get:Rule val compose = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun deletingShowsUndoAndUndoBringsTheProfileBack() {
        val model = AppModel(ProfileStore(context.filesDir), ProfileNames(context), MainScope())
        runBlocking { model.load() }
        // Index 1 is used so the last check can tell whether undo restores the profile to its old
        // position, not just somewhere in the list. For this to work, load must leave at least two
        // profiles.
        val profile = model.profiles[1]
        compose.setContent {
            ContourTheme(false) {
                val snackbar = remember { SnackbarHostState() }
                val scope = rememberCoroutineScope()
                val context = LocalContext.current
                // remember keeps a single effect instance across recompositions, so its Effects
                // call is not set up again with a new object on every frame.
                remember { ContourAppSnackbarEffect(model, snackbar, scope, context) }.Effects()
                SnackbarHost(snackbar) { ContourAppLambda0(0)(it) }
            }
        }

        // runOnIdle waits until composition has settled, so the effect is already composed when
        // the delete finishes.
        compose.runOnIdle { model.finishDelete(profile.id) }
        assertNull(model.byId(profile.id))
        compose.onNodeWithText(context.getString(io.github.talvinor.contour.R.string.library_deleted, profile.name))
            .assertExists()
        compose.onNodeWithText(context.getString(io.github.talvinor.contour.R.string.action_undo)).performClick()
        compose.waitForIdle()

        assertEquals(profile.id, model.profiles[1].id)
    }
}
