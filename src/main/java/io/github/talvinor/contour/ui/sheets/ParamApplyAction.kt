package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.tune.Param

/**
 * Applies the typed value and closes the editor. A rejected value keeps the editor open with the
 * user's input intact and the rejection shown.
 *
 * [triple] holds the profile id, the edited band (index and id) and the text the editor opened
 * with. If the current profile or the selected band no longer match it, the editor just closes
 * without applying anything.
 */
internal class ParamApplyAction(
  private val model: AppModel,
  private val triple: Triple<Any?, Pair<Int, Any?>?, String?>,
  private val onDone: () -> Unit,
  private val param: Param,
  private val input: MutableState<TextFieldValue>,
  private val errorMessage: MutableState<UiText?>,
  private val showError: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    val current = model.current ?: return bail()
    val bands = current.bands
    val pair = triple.second
    // The editor is tied to the profile that was current when it opened. If that profile has
    // changed, it closes without writing anything.
    if (current.id != triple.first) {
      return bail()
    }
    if (pair != null) {
      // The band must still be selected, and the band at that index must still carry the same id.
      // A reordered or deleted band list therefore closes the editor instead of editing the wrong
      // band.
      if (model.selectedBand != pair.first) {
        return bail()
      }
      if (bands.getOrNull(pair.first)?.id != pair.second) {
        return bail()
      }
    }
    if (param == Param.PREAMP) {
      val typed =
        input.value.annotatedString.text
          .trim()
          .replace(',', '.')
          .toDoubleOrNull()
          ?.takeIf { it.isFinite() }
      // The raw, untrimmed text is compared with the opening text. When it is unchanged, setPreamp
      // is never called.
      if (input.value.annotatedString.text == triple.third) {
        // Unchanged text: only re-check the stored preamp before closing.
        val msg: UiText? =
          current.preampDb?.toDouble()?.let { db ->
            val refusal = model.protocol.preampRefusal(bands, db)
            when {
              refusal != null -> UiText.Core(refusal)
              // With per-band rules, a null refusal counts as acceptance. The plain min/max check
              // applies only without rules.
              model.protocol.preampRules != null -> null
              db.isFinite() && db <= model.protocol.preampMax && model.protocol.preampMin <= db -> null
              else -> UiText.Res(R.string.preamp_enter_in_range, emptyList())
            }
          }
        if (msg == null) {
          return onDone()
        }
        errorMessage.value = msg
        showError.value = true
        return
      }
      if (typed == null) {
        errorMessage.value = UiText.Res(R.string.preamp_enter_number, emptyList())
        showError.value = true
        return
      }
      if (model.setPreamp(typed)) {
        return onDone()
      }
      val refusal: UiText? =
        if (model.preampAccepted(bands, typed)) {
          null
        } else if (typed.isFinite()) {
          val perBand = model.protocol.preampRules != null
          val reasonText =
            if (perBand) {
              model.protocol.preampRefusal(bands, typed)
                ?: model.protocol.preampRefusal(bands, Preamp.floorTo(typed, 0.1))
            } else {
              null
            }
          var reason: UiText =
            reasonText?.let { UiText.Core(it) }
              ?: UiText.Res(R.string.preamp_enter_in_range, emptyList())
          // Searches outward from the typed value in 0.1 steps for the nearest accepted preamp.
          val nearest: Double? =
            run {
              if (perBand && typed.isFinite()) {
                val floored = Preamp.floorTo(typed, 0.1)
                // Searches up to 400 steps, so at most 40.0 either way. The upward candidate is
                // tried before the downward one. For typed 3.47 the order is 3.4, 3.4, 3.5, 3.3,
                // 3.6…
                for (n in 0..400) {
                  for (sign in intArrayOf(1, -1)) {
                    // The sum is floored again so that the n/10.0 arithmetic lands back on the 0.1
                    // grid.
                    val candidate = Preamp.floorTo(sign * n / 10.0 + floored, 0.1)
                    if (model.preampAccepted(bands, candidate)) return@run candidate
                  }
                }
              }
              null
            }
          if (nearest != null) {
            // Whole numbers drop the ".0": -3.0 is shown as "-3", while 2.5 stays "2.5".
            val shown = if (nearest == Math.rint(nearest)) nearest.toLong().toString() else nearest.toString()
            reason = UiText.Res(R.string.preamp_refusal_nearest, listOf(reason, shown))
          }
          reason
        } else {
          UiText.Res(R.string.preamp_enter_number, emptyList())
        }
      errorMessage.value = refusal ?: UiText.Res(R.string.preamp_enter_in_range, emptyList())
      showError.value = true
      return
    }
    // Band edits with unchanged text close without writing, so the stored value is not
    // re-quantized.
    if (pair != null && input.value.annotatedString.text == triple.third) {
      return onDone()
    }
    val text = input.value.annotatedString.text
    val caps = model.protocol.caps
    val type = pair?.let { bands.getOrNull(it.first) }?.type
    // Out-of-range numbers are clamped into the scale; everything but Q is quantized as well.
    val value =
      text
        .trim()
        .replace(',', '.')
        .toDoubleOrNull()
        ?.takeIf { it.isFinite() }
        ?.let { typed ->
          when (param) {
            Param.PREAMP -> Preamp.floorTo(typed, 0.1)
            else -> {
              // Only the preamp has no scale, and it returned above.
              val scale = param.scaleFor(caps, type)!!
              val clamped = typed.coerceIn(scale.min, scale.max)
              if (param != Param.Q) scale.quantize(clamped) else clamped
            }
          }
        }
    if (value != null && pair != null) {
      model.setBand(pair.first, param.set(bands[pair.first], value))
      return onDone()
    }
    // No usable value: stay in edit, user input intact, rejection shown.
    errorMessage.value = UiText.Res(R.string.preamp_enter_number, emptyList())
    showError.value = true
  }

  private fun bail() = onDone()
}
