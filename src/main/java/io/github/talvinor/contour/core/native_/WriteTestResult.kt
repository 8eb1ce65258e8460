/*
 * Records one write test's starting, target, read-back and restored values, with a result label.
 */
package io.github.talvinor.contour.core.native_

data class WriteTestResult(
    val id: String,
    val from: Int?,
    val to: Int?,
    val back: Int?,
    val restored: Int?,
    val result: String,
    val extra: String? = null,
) {
    /**
     * Prints null values as none; extra is left out.
     */
    fun line(): String =
        "WRITETEST $id from=${from ?: "none"} to=${to ?: "none"} back=${back ?: "none"} restored=${restored ?: "none"} result=$result"
}
