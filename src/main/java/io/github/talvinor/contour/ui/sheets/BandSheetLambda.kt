package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

import io.github.talvinor.contour.model.AppModel

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Wraps a BandSheet call as a two-argument composable function. Every classId branch makes the
 * same call with the captured model, index and callback.
 */
internal class BandSheetLambda(
	private val model: AppModel,
	private val index: Int,
	private val function: Function0<Unit>,
	unused: Int,
	private val classId: Byte
) : Function2<GapComposer, Int, Unit>
{
	/**
	 * changedArg is never read. BandSheet always gets updateChangedFlags(393) in its place.
	 */
	override fun invoke(composerArg: GapComposer, changedArg: Int): Unit
	{
		when (classId) {
			0x0 -> {
				composerArg as GapComposer
				changedArg as Int
				BandSheet(model, index, function, composerArg, Updater.updateChangedFlags(393)); return
			}
			0x1 -> {
				composerArg as GapComposer
				changedArg as Int
				BandSheet(model, index, function, composerArg, Updater.updateChangedFlags(393)); return
			}
			else -> {
				composerArg as GapComposer
				changedArg as Int
				BandSheet(model, index, function, composerArg, Updater.updateChangedFlags(393)); return
			}
		}
	}
}
