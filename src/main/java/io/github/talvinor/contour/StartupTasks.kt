/*
 * Applies review extras from the activity's launching intent, but only after the model has
 * finished loading without an error.
 */
package io.github.talvinor.contour

import android.view.textclassifier.TextClassificationContext
import android.view.textclassifier.TextClassificationManager
import io.github.talvinor.contour.model.HistoryFile
import io.github.talvinor.contour.model.SavedState
import android.util.Log
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.ProfileHistory
import io.github.talvinor.contour.model.ProfileStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import java.io.File

internal class StartupTasks {
    /**
     * Does nothing while the model is loading or has a load error, so calling it in those states
     * leaves the extras unapplied.
     */
    fun reviewExtras(activity: MainActivity) {
        if (!activity.model.loading && !activity.model.loadError) {
            activity.applyReviewExtras(activity.intent, false)
        }
    }
}
