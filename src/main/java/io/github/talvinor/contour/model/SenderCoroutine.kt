package io.github.talvinor.contour.model

import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.ui.kit.Haptics
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Coroutine bodies the model launches, picked by [id]: 26 is the A/B run of [Sender.runAb] for
 * [first] (the sender) and [second] (the profile). [completion] is unused: the launch supplies the
 * continuation.
 */
class SenderCoroutine(
    private val first: Any?,
    private val second: Any?,
    private val completion: Continuation<*>?,
    private val id: Int,
) : suspend (CoroutineScope) -> Unit {

    constructor(haptics: Haptics, completion: Continuation<*>?, id: Int) : this(haptics, null, completion, id)

    override suspend fun invoke(scope: CoroutineScope) {
        when (id) {
            26 -> (first as Sender).runAb(second as Profile)
            // Any other id fails, 13 (launched with the haptics alone) among them.
            else -> error("no body $id")
        }
    }
}
