package io.github.talvinor.contour.model

import kotlinx.coroutines.launch

/** Zero-argument actions on an [AppModel]; [classId] picks which one runs. */
class AppModelLambda10(
    val model: AppModel,
    val classId: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId.toInt()) {
            // Null when no profile carries currentId.
            0 -> model.profiles.firstOrNull { it.id == model.currentId }
            1 -> model.profiles.filter { !it.archived }
            2 -> model.profiles.filter { it.archived }
            // Starts the load in the model's scope; the call returns at once.
            3 -> model.scope.launch { model.load() }
            4 -> {
                // The running stateJob is cancelled before the write is queued.
                model.stateJob?.cancel()
                model.enqueueWrite()
            }
            5 -> model.pageRequest
            6 -> model.current
            else -> {
                // Every classId outside 0 to 6 lands here and sets pageRequest to 2.
                model.pageRequest = 2
            }
        }
    }
}
