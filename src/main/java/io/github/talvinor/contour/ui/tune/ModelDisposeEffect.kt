package io.github.talvinor.contour.ui.tune

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.window.`AndroidPopup_androidKt$Popup$lambda$3$0$$inlined$onDispose$1`

import io.github.talvinor.contour.model.AppModel

// Disposable effect bound to the model; its dispose handler is supplied by the shared onDispose object.
class ModelDisposeEffect(private val model: AppModel) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        return `AndroidPopup_androidKt$Popup$lambda$3$0$$inlined$onDispose$1`(model, 12)
    }
}
