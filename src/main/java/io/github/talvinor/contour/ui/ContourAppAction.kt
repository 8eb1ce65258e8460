package io.github.talvinor.contour.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.ContourRenameAction
import io.github.talvinor.contour.core.native_.NativeSession
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.ui.kit.Haptics
import java.io.IOException

/**
 * One-shot actions, picked by [kind]:
 * - 0: haptic start when the pager heads for a page other than [page];
 * - 1: renames slot [page] over a [NativeSession] and returns the name read back;
 * - 2: sends the temporary band sequence of [WalkPlay.temporaryBandSequence] to a MICRO device,
 *   failing on any other protocol;
 * - 3: haptic tap when [page] is not the selected index;
 * - 4: passes [page] to a callback, then runs a second one;
 * - else: long-press haptic and stores [page] in a state.
 */
internal class ContourAppAction(
    private val kind: Int,
    private val page: Int,
    private val first: Any?,
    private val second: Any?,
) : () -> Any? {
  /**
   * Kind 3 stores the selected index in first and haptics in second, the order invoke casts them
   * back in.
   */
  constructor(
      page: Int,
      integer: Int?,
      haptics: Haptics,
  ) : this(3, page, integer, haptics)

  constructor(
      session: WalkPlaySession,
      list: ArrayList<WalkPlay.BandWrite?>,
      page: Int,
  ) : this(2, page, session, list)

  /**
   * Kind 5 lands in the else branch. Kinds 0, 1 and 4 are only reachable through the primary
   * constructor.
   */
  constructor(
      haptics: Haptics,
      page: Int,
      state: MutableState<Int?>,
  ) : this(5, page, state, haptics)

  override fun invoke(): Any? {
    when (kind) {
      0 -> {
        // A wrong type in first or second fails here as ClassCastException when invoked, not when
        // constructed.
        val state = first as PagerState
        val haptics = second as Haptics
        if (state.targetPage != page) haptics.segStart()
        return Unit
      }

      1 -> return ContourRenameAction(page, first as NativeSession, second as String).invoke()

      2 -> {
        val session = first as WalkPlaySession
        val list = second as ArrayList<WalkPlay.BandWrite?>
        val profile = session.profile
        if (profile.protocol == DeviceProtocol.MICRO) {
          // Steps go out in order, each followed by its own delay, the last one included.
          for (step in WalkPlay.temporaryBandSequence(page, list)) {
            session.send(step.report)
            session.io.pause(step.delayAfterMs)
          }
          return Unit
        }
        // Any other protocol throws IllegalStateException before anything is sent.
        error(
            "A/B unavailable on the ${profile.name.removePrefix("CrinEar ")}: RAM-only writes are not verified")
      }

      3 -> {
        val integer = first as Int?
        val haptics = second as Haptics
        // Tap fires when no index is selected or it differs from page. Only a matching selection
        // stays silent.
        if (integer != null) {
          if (page != integer) {
            haptics.segTap()
            return Unit
          }
        } else {
          haptics.segTap()
          return Unit
        }
        return Unit
      }

      4 -> {
        val function = first as (Int) -> Unit
        val function1 = second as () -> Unit
        function.invoke(page)
        function1.invoke()
        return Unit
      }

      else -> {
        val haptics = second as Haptics
        val state = first as MutableState<Int?>
        haptics.longPress()
        state.value = page
        return Unit
      }
    }
  }
}
