/*
 * A two-argument suspend function that deletes one document through DocumentsContract. invoke
 * takes a CoroutineScope and has create build a fresh instance that carries the same resolver, uri
 * and classId and stores that scope. It then runs the new instance at once. Both classId values do
 * the same work.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package io.github.talvinor.contour

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/** Suspend lambda that deletes the document at [uri] and returns the outcome as a [Result]. */
public class MainActivityFinishBackup13(
    public val resolver: ContentResolver,
    public val uri: Uri,
    completion: Continuation<Any?>?,
    public val classId: Byte
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    /**
     * Holds the CoroutineScope passed to create. invokeSuspend casts it back, so it must be set
     * before that call.
     */
    public var scope: Any? = null

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val uri = this.uri
        val resolver = this.resolver
        when (this.classId.toInt()) {
            0 -> {
                val created = MainActivityFinishBackup13(resolver, uri, completion as Continuation<Any?>, 0.toByte())
                created.scope = value
                return created as Continuation<Unit>
            }

            else -> {
                val created = MainActivityFinishBackup13(resolver, uri, completion as Continuation<Any?>, 1.toByte())
                created.scope = value
                return created as Continuation<Unit>
            }
        }
    }

    public override fun invoke(value: Any?, completion: Any?): Any? {
        // A value that is not a CoroutineScope fails this cast before any deletion is tried.
        val coroutineScope = value as CoroutineScope
        val continuation = completion as Continuation<*>
        when (this.classId.toInt()) {
            0 -> return (create(coroutineScope, continuation) as MainActivityFinishBackup13).invokeSuspend(Result.success(Unit))
            else -> return (create(coroutineScope, continuation) as MainActivityFinishBackup13).invokeSuspend(Result.success(Unit))
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val uri = this.uri
        val resolver = this.resolver
        val coroutineScope = this.scope as CoroutineScope
        when (this.classId.toInt()) {
            0 -> {
                result.getOrThrow()
                // runCatching turns any exception from deleteDocument, such as
                // FileNotFoundException, into a failed Result instead of throwing it. On success
                // the Result holds the Boolean that deleteDocument returns. The blocking call runs
                // in the caller's coroutine context.
                return coroutineScope.runCatching { DocumentsContract.deleteDocument(resolver, uri) }
            }

            else -> {
                result.getOrThrow()
                return coroutineScope.runCatching { DocumentsContract.deleteDocument(resolver, uri) }
            }
        }
    }
}
