package com.zennetor.print

/**
 * Three counters: orders printed, plus orders skipped, split into two skip reasons.
 */
data class SyncResult(
    val printedCount: Int,
    val skippedAlreadyPrinted: Int,
    val skippedNotDone: Int,
)
