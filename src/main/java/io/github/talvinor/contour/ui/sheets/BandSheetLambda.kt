package io.github.talvinor.contour.ui.sheets

import androidx.compose.runtime.Composable

import io.github.talvinor.contour.model.AppModel

import kotlin.Unit
import androidx.compose.runtime.Updater
import kotlin.jvm.functions.Function2

/**
 * Wraps a BandSheet call as a composable function. Every classId branch makes the
 * same call with the captured model, index and callback.
 */
internal class BandSheetLambda(
	private val model: AppModel,
	private val index: Int,
	private val function: Function0<Unit>,
	unused: Int,
	private val classId: Byte
)
{
	@Composable
	operator fun invoke(): Unit
	{
		when (classId) {
			0x0.toByte() -> {
				BandSheet(model, index, function); return
			}
			0x1.toByte() -> {
				BandSheet(model, index, function); return
			}
			else -> {
				BandSheet(model, index, function); return
			}
		}
	}
}
