package io.github.talvinor.contour

internal class StartupTasks {
    fun reviewExtras(activity: MainActivity) {
        // Explicit extras are applied only once loading has finished without an error, so they
        // never act on a half-loaded model.
        if (!activity.model.loading && !activity.model.loadError) {
            activity.applyReviewExtras(activity.intent, false)
        }
    }

    // The text classification session and the tooltip dismiss that were merged here were the
    // library's own code; it does that work.
}
