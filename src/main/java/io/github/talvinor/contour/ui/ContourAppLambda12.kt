package io.github.talvinor.contour.ui

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.text.`BasicTextKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.testTag

import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.sheets.SheetTitle

import kotlinx.coroutines.CoroutineScope

// One class for several composable lambdas; `kind` selects which body runs.
class ContourAppLambda12(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val kind: Byte
) : Function2<Any?, Any?, Any?> {

  /**
   * Arguments are stored in a different order than they are taken: state goes to `fifth`, and
   * impl, provider and function go to `second` to `fourth`. The kind 1 body reads them back in
   * that layout.
   */
  constructor(
      modifier: Modifier,
      state: MutableState<*>,
      impl: ComposableLambdaImpl,
      provider: BasicTextContextMenuProvider,
      function: Function0<*>
  ) : this(modifier, impl, provider, function, state, 1)

  @Suppress("UNCHECKED_CAST")
  override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
    when (kind.toInt()) {
      0 -> {
        val model = first as AppModel
        val scope = second as CoroutineScope
        val context = third as Context
        val snackbarHostState = fourth as SnackbarHostState
        val showSyncAllConfirm = fifth as MutableState<Boolean>
        val composer = composerArg as Composer
        val changed = changedArg as Int
        // Low two bits equal to 2 mean the caller reports no input changed. The body may then be
        // skipped via skipToGroupEnd, and the nodes from the last composition are kept.
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
          // ContourAppLambda19 kind 3 checks this same condition again at click time, so a state
          // change after composition sends nothing.
          val enabled = !model.loading && !model.loadError && !model.deleting && !model.profiles.isEmpty()
          val modifier = Modifier.testTag("sync_all_confirm")
          // Bitwise `or` rather than `||` so every changedInstance call runs on each pass and the
          // composer's slot positions stay aligned.
          val instancesChanged = composer.changedInstance(model) or composer.changedInstance(scope) or
              composer.changedInstance(context)
          var onClick = composer.rememberedValue()
          if (instancesChanged || onClick === Composer.Empty) {
            // Argument order must match what ContourAppLambda19 kind 3 reads: model,
            // snackbarHostState, scope, showSyncAllConfirm, context.
            val lambda = ContourAppLambda19(model, snackbarHostState, scope, showSyncAllConfirm, context, 3)
            composer.updateRememberedValue(lambda)
            onClick = lambda
          }
          TextButton(onClick as () -> Unit, modifier, enabled, null, null, null,
              UiTextKt.`_lambda$_919399817`, composer, 805306416, 504)
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      1 -> {
        val modifier = first as Modifier
        val state = fifth as MutableState<*>
        val impl = second as ComposableLambdaImpl
        val provider = third as BasicTextContextMenuProvider
        val function = fourth as () -> Unit
        val composer = composerArg as Composer
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
          var onPositioned = composer.rememberedValue()
          // Remembered with no keys, so the callback keeps the `state` captured on first
          // composition.
          if (onPositioned === Composer.Empty) {
            onPositioned = `BasicTextKt$$ExternalSyntheticLambda0`(state, 5.toByte())
            composer.updateRememberedValue(onPositioned)
          }
          val positionedModifier = modifier.onGloballyPositioned(onPositioned as (LayoutCoordinates) -> Unit)
          val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, true)
          val compositeKeyHash = composer.compositeKeyHashCode.hashCode()
          val localMap = composer.currentCompositionLocalMap
          val materializedModifier = composer.materializeModifier(positionedModifier)
          // Inline Box layout: emit the node, then its content and the context menu.
          composer.startReusableNode()
          // A node is created only on first insertion; later passes reuse the existing one.
          if (composer.inserting) {
            composer.createNode(LayoutNode.Constructor)
          } else {
            composer.useNode()
          }
          Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
          Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
          Updater.set_impl(composer, compositeKeyHash, ComposeUiNode.SetCompositeKeyHash)
          Updater.reconcile_impl(composer)
          Updater.set_impl(composer, materializedModifier, ComposeUiNode.SetModifier)
          // Content is emitted before the context menu, which fixes their child order inside the
          // node.
          impl.invoke(composer, 0)
          provider.ContextMenu(function, composer, 6)
          composer.endNode()
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
      else -> {
        val title = first as String
        val options = second as List<*>
        val onSelect = third as Function1<*, *>
        val onDismiss = fourth as Function0<*>
        val selected = fifth as Int?
        val composer = composerArg as Composer
        val changed = changedArg as Int
        if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
          SheetTitle(title, composer, 0)
          // An empty list shows only the title.
          options.forEachIndexed { index, option ->
            val label = option as String
            // `index` is a key so each option gets its own callback. Callbacks are remembered in
            // list order, so reordering options recreates them.
            val inputsChanged = composer.changed(onSelect) or composer.changed(index) or composer.changed(onDismiss)
            var onClick = composer.rememberedValue()
            if (inputsChanged || onClick === Composer.Empty) {
              onClick = `ContourAppKt$$ExternalSyntheticLambda40`(4.toByte(), index, onSelect, onDismiss)
              composer.updateRememberedValue(onClick)
            }
            // Nothing is highlighted when `selected` is null or matches no index.
            AppButton(label, onClick as () -> Unit,
                Modifier.fillMaxWidth(1.0f).testTag("choice_option_$index"),
                false, selected != null && index == selected, composer, 0, 8)
          }
        } else {
          composer.skipToGroupEnd()
        }
        return Unit
      }
    }
  }
}
