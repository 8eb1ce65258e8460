package io.github.talvinor.contour

import android.view.textclassifier.TextClassificationContext
import android.view.textclassifier.TextClassificationManager
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.material3.TooltipStateImpl

internal class StartupTasks {
    fun reviewExtras(activity: MainActivity) {
        // Explicit extras are applied only once loading has finished without an error, so they
        // never act on a half-loaded model.
        if (!activity.model.loading && !activity.model.loadError) {
            activity.applyReviewExtras(activity.intent, false)
        }
    }

    fun startTextSession(platformSelectionBehaviorsImpl: PlatformSelectionBehaviorsImpl): Any =
        platformSelectionBehaviorsImpl.context.getSystemService(TextClassificationManager::class.java)
            .createTextClassificationSession(
                TextClassificationContext.Builder(
                    platformSelectionBehaviorsImpl.context.packageName,
                    when (platformSelectionBehaviorsImpl.selectedTextType.ordinal) {
                        0 -> "edittext"
                        1 -> "textview"
                        else -> throw NoWhenBranchMatchedException()
                    }
                ).build()
            ).also { platformSelectionBehaviorsImpl.textClassificationSession = it }

    fun dismissTooltip(tooltipStateImpl: TooltipStateImpl) {
        tooltipStateImpl.dismiss()
    }
}
