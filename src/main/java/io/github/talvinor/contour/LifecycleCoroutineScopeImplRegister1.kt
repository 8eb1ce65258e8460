/*
 * Ten small coroutine bodies share one class, and classId picks which one runs. The Lifecycle
 * branch reads internal members of LifecycleCoroutineScopeImpl, which the suppressions at the top
 * permit. invoke calls create to build a fresh instance with the same classId, then runs
 * invokeSuspend once with a successful Unit result. Each branch runs straight to its return with
 * no saved resume point, so a call yields its final value directly. The branches cover lifecycle
 * observer registration, reading and decoding a backup, edge-to-edge styling, turning a share or
 * view intent into an Incoming, syncing the protocol, menu scroll state, focus, and USB send-block
 * logging.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package io.github.talvinor.contour

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScopeImpl
import io.github.talvinor.contour.core.LibraryFile
import io.github.talvinor.contour.core.LibraryRead
import io.github.talvinor.contour.model.AppModel
import io.github.talvinor.contour.model.Incoming
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.tune.HoldView
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.UsbLog
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * captured and thisField hold the two objects a body works on; for ids 0, 1 and 8, captured is
 * instead the value handed to create. The arity of 2 passed to SuspendLambda matches the scope and
 * continuation that invoke receives.
 */
class `LifecycleCoroutineScopeImpl$register$1`(
    var captured: Any?,
    val thisField: Any?,
    completion: Continuation<Any?>?,
    val classId: Byte
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Leaves captured null; for ids 0, 1 and 8, create fills it in afterwards from the value it is
     * given.
     */
    constructor(thisField: Any?, completion: Continuation<Any?>?, classId: Byte) : this(null, thisField, completion, classId)

    /**
     * Builds a fresh instance bound to the new completion. Ids 0, 1 and 8 store the incoming value
     * (the CoroutineScope from invoke) as captured. For example, id 0 created with scope S gives a
     * copy whose captured is S.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (classId.toInt()) {
            0 -> {
                val o2 = `LifecycleCoroutineScopeImpl$register$1`(thisField, completion as Continuation<Any?>, 0)
                o2.captured = value
                o2
            }
            1 -> {
                val o2 = `LifecycleCoroutineScopeImpl$register$1`(thisField, completion as Continuation<Any?>, 1)
                o2.captured = value
                o2
            }
            // For these ids and every id above 8, the incoming value is ignored and both stored
            // fields are copied. Any id not listed becomes 9.
            2 -> `LifecycleCoroutineScopeImpl$register$1`(captured, thisField, completion as Continuation<Any?>, 2)
            3 -> `LifecycleCoroutineScopeImpl$register$1`(captured, thisField, completion as Continuation<Any?>, 3)
            4 -> `LifecycleCoroutineScopeImpl$register$1`(captured, thisField, completion as Continuation<Any?>, 4)
            5 -> `LifecycleCoroutineScopeImpl$register$1`(captured, thisField, completion as Continuation<Any?>, 5)
            6 -> `LifecycleCoroutineScopeImpl$register$1`(captured, thisField, completion as Continuation<Any?>, 6)
            7 -> `LifecycleCoroutineScopeImpl$register$1`(captured, thisField, completion as Continuation<Any?>, 7)
            8 -> {
                val o2 = `LifecycleCoroutineScopeImpl$register$1`(thisField, completion as Continuation<Any?>, 8)
                o2.captured = value
                o2
            }
            else -> `LifecycleCoroutineScopeImpl$register$1`(captured, thisField, completion as Continuation<Any?>, 9)
        }.let { it as Continuation<Unit> }
    }

    /**
     * Ids 1, 2, 4 and 7 return what the body returns, such as the Pair from id 2 or the Incoming
     * from id 4. The other ids discard it and return Unit.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val cs = p1 as CoroutineScope
        val c = p2 as Continuation<Any?>
        return when (classId.toInt()) {
            0 -> {
                (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
                Unit
            }
            1 -> (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
            2 -> (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
            3 -> {
                (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
                Unit
            }
            4 -> (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
            5 -> {
                (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
                Unit
            }
            6 -> {
                (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
                Unit
            }
            7 -> (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
            8 -> {
                (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
                Unit
            }
            else -> {
                (create(cs, c) as `LifecycleCoroutineScopeImpl$register$1`).invokeSuspend(Result.success(Unit))
                Unit
            }
        }
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (classId.toInt()) {
            0 -> {
                // getOrThrow rethrows any failure passed in before the body touches its fields;
                // each branch below starts the same way.
                result.getOrThrow()
                val scope = captured as CoroutineScope
                val lcs = thisField as LifecycleCoroutineScopeImpl
                val lifecycle = lcs.lifecycle
                // Lifecycle states rank DESTROYED below INITIALIZED, so only a destroyed lifecycle
                // skips registration, and then the scope's context is cancelled instead.
                if (lifecycle.currentState.compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                    lifecycle.addObserver(lcs)
                } else {
                    scope.coroutineContext.cancel(null)
                }
                return Unit
            }
            // Returns a Pair whose first item is set only when the backup decodes as a library;
            // otherwise the second item holds the error text.
            2 -> {
                result.getOrThrow()
                val resolver = captured as ContentResolver
                val uri = thisField as Uri
                // Non-content URIs are rejected before any bytes are read.
                if (uri.getScheme() != "content")
                    return Pair(null, UiText.Res(R.string.import_error_not_content, emptyList()))
                // at most 8 MiB is read
                val raw = read(
                    resolver,
                    uri,
                    8388608,
                    UiText.Res(R.string.restore_too_big, emptyList())
                )
                val json = raw.first
                // When read gives neither text nor an error, UNREADABLE is reported.
                if (json == null) return Pair(null, raw.second ?: UNREADABLE)
                // Any decode result other than a library is reported as not being a backup.
                return when (val decodeResult = LibraryFile.decode(json)) {
                    is LibraryRead.Library -> Pair(decodeResult, null)
                    else ->
                        Pair(null, UiText.Res(R.string.restore_not_backup, emptyList()))
                }
            }
            3 -> {
                result.getOrThrow()
                val activity = captured as MainActivity
                val style = thisField as SystemBarStyle
                // Status and navigation bars both take the style.
                activity.enableEdgeToEdge(style, style)
                return Unit
            }
            // Only VIEW and SEND actions can yield an Incoming; a null intent, a null action or
            // any other action gives null.
            4 -> {
                result.getOrThrow()
                val resolver = captured as ContentResolver
                val intent = thisField as Intent?
                val action = intent?.getAction()
                if (intent != null && action != null) {
                    val hashCode = action.hashCode()
                    // The hash check only narrows the choice, and string equality confirms the
                    // action before it is handled.
                    return if (hashCode != -1173264947) {
                        // VIEW reads the intent's data URI, and a missing URI gives null.
                        if (hashCode == -1173171990 && action == "android.intent.action.VIEW") {
                            val data = intent.getData()
                            (if (data != null) fromUri(resolver, data) else null)
                        } else {
                            null
                        }
                    } else if (action == "android.intent.action.SEND") {
                        // On SDK 34 and up the stream is read by its key and class; older releases
                        // use the untyped getter and drop any non-Uri value.
                        val stream = (if (Build.VERSION.SDK_INT >= 34) {
                            intent.getParcelableExtra("android.intent.extra.STREAM", Uri::class.java)
                        } else {
                            intent.getParcelableExtra<Parcelable>("android.intent.extra.STREAM") as? Uri
                        }) as Uri?

                        if (stream != null) {
                            fromUri(resolver, stream)
                        } else {
                            val text = intent.getCharSequenceExtra("android.intent.extra.TEXT")
                            if (text != null) {
                                val t = text.toString()
                                // Text longer than 262144 characters gives an Incoming that
                                // carries only the too-big error.
                                if (t.length > 262144) {
                                    Incoming(
                                        null,
                                        null,
                                        UiText.Res(R.string.import_error_too_big, emptyList())
                                    )
                                } else {
                                    // The subject extra may be null and is passed along as is.
                                    fromText(t, intent.getStringExtra("android.intent.extra.SUBJECT"))
                                }
                            } else {
                                null
                            }
                        }
                    } else {
                        null
                    }
                }
                // Reached only when the intent or its action is null.
                return null
            }
            5 -> {
                result.getOrThrow()
                val model = captured as AppModel
                val controller = thisField as DeviceController
                // Copies the controller's current protocol into the model.
                model.protocol = controller.protocol
                return Unit
            }
            6 -> {
                result.getOrThrow()
                val menuState = captured as LazyListState
                val revealArmed = thisField as MutableState<Int?>
                // While the menu list is scrolling, the armed reveal is cleared; when it is not
                // scrolling, the value is left alone.
                if (menuState.isScrollInProgress) {
                    revealArmed.value = null
                }
                return Unit
            }
            7 -> {
                result.getOrThrow()
                val ctx = captured as Context
                val uri = thisField as Uri
                // Resolves the URI through the context's own ContentResolver.
                return fromUri(ctx.getContentResolver(), uri)
            }
            8 -> {
                result.getOrThrow()
                // captured is not used by this body.
                val focus = thisField as FocusRequester
                try {
                    focus.requestFocus()
                } catch (_: Throwable) {
                    // a failed focus request is ignored
                }
                return Unit
            }
            else -> {
                result.getOrThrow()
                // Logs the send-block reasons only when they change, using controller.loggedBlock
                // as the last logged key.
                val controller = captured as DeviceController
                val snapshot = thisField as HoldView
                val issues = snapshot.issues
                val joined = issues.joinToString(" | ")
                // An empty issue list gives a null key. For example, issues a and b give "a | b".
                val key = if (joined.length > 0) joined else null
                if (key != controller.loggedBlock) {
                    // Storing a null key when issues clear means the next block is logged again,
                    // even if its text matches an earlier one.
                    controller.loggedBlock = key
                    if (key != null) {
                        // For the example above, this logs "SEND BLOCKED (2): a | b".
                        UsbLog.line("SEND BLOCKED (${issues.size}): $key")
                    }
                }
                return Unit
            }
        }
    }
}
