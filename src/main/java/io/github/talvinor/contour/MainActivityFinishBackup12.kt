/*
 * A two-argument suspend function that takes a Boolean and returns its negation. invoke builds a
 * fresh instance through create, which copies the classId and stores the Boolean in flag. It then
 * runs that instance at once with a successful Unit result. All four classId values take identical
 * paths; the id is only carried into the copy.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS", "UNCHECKED_CAST")

package io.github.talvinor.contour

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Suspend lambda that returns the negation of the boolean it is invoked with. */
public class MainActivityFinishBackup12(
    arity: Int,
    completion: Continuation<Any?>?,
    public val classId: Byte
) : SuspendLambda(arity, completion), Function2<Any?, Any?, Any?> {
    /**
     * Only create sets this field, and only on the new instance; the instance that invoke is
     * called on keeps false.
     */
    public var flag: Boolean = false

    public override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        when (this.classId.toInt()) {
            0 -> {
                // Arity 2 is always passed to the copy, whatever arity this instance was built
                // with.
                val created = MainActivityFinishBackup12(2, completion as Continuation<Any?>, 0.toByte())
                created.flag = value as Boolean
                return created as Continuation<Unit>
            }

            1 -> {
                val created = MainActivityFinishBackup12(2, completion as Continuation<Any?>, 1.toByte())
                created.flag = value as Boolean
                return created as Continuation<Unit>
            }

            2 -> {
                val created = MainActivityFinishBackup12(2, completion as Continuation<Any?>, 2.toByte())
                created.flag = value as Boolean
                return created as Continuation<Unit>
            }

            else -> {
                val created = MainActivityFinishBackup12(2, completion as Continuation<Any?>, 3.toByte())
                created.flag = value as Boolean
                return created as Continuation<Unit>
            }
        }
    }

    /**
     * value must be a Boolean and completion a Continuation; otherwise the casts throw
     * ClassCastException before any work starts.
     */
    public override fun invoke(value: Any?, completion: Any?): Any? {
        val flag = value as Boolean
        val continuation = completion as Continuation<*>
        when (this.classId.toInt()) {
            0 -> return (create(flag, continuation) as MainActivityFinishBackup12).invokeSuspend(Result.success(Unit))
            1 -> return (create(flag, continuation) as MainActivityFinishBackup12).invokeSuspend(Result.success(Unit))
            2 -> return (create(flag, continuation) as MainActivityFinishBackup12).invokeSuspend(Result.success(Unit))
            else -> return (create(flag, continuation) as MainActivityFinishBackup12).invokeSuspend(Result.success(Unit))
        }
    }

    /**
     * This never suspends, so the value it returns is the final result: for example, flag = true
     * returns false. getOrThrow rethrows if the coroutine is resumed with a failed Result, and
     * returns Unit otherwise.
     */
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val flag = this.flag
        when (this.classId.toInt()) {
            0 -> {
                result.getOrThrow()
                return !flag
            }

            1 -> {
                result.getOrThrow()
                return !flag
            }

            2 -> {
                result.getOrThrow()
                return !flag
            }

            else -> {
                result.getOrThrow()
                return !flag
            }
        }
    }
}
