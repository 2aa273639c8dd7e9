package com.teldalor.pro.domain.model

/**
 * One validated restore step: [commit] writes it, [rollback] undoes a finished commit,
 * [runInTransaction] wraps a whole restore (e.g. in a database transaction or an exclusive lock),
 * and [refresh] reloads live state once everything is committed.
 */
class PreparedSettingsRestore(
    val commit: () -> Unit,
    val rollback: () -> Unit = {},
    val runInTransaction: (() -> Unit) -> Unit = { it() },
    private val postCommit: suspend () -> Unit = {},
) {
    suspend fun refresh() = postCommit()
}

/**
 * Commits the restores in order, all inside each one's [PreparedSettingsRestore.runInTransaction].
 * When one throws, the committed ones roll back in reverse order; a rollback that throws is
 * reported to [onRollbackFailed] and the rest still roll back. The first error is rethrown.
 */
fun commitSettingsRestore(
    restores: List<PreparedSettingsRestore>,
    onRollbackFailed: (Throwable) -> Unit = {},
) {
    val run = restores.foldRight({
        val committed = ArrayList<PreparedSettingsRestore>()
        try {
            restores.forEach { it.commit(); committed += it }
        } catch (failure: Throwable) {
            committed.asReversed().forEach { done ->
                try {
                    done.rollback()
                } catch (rollbackFailure: Throwable) {
                    failure.addSuppressed(rollbackFailure)
                    onRollbackFailed(rollbackFailure)
                }
            }
            throw failure
        }
    }) { restore, inner -> { restore.runInTransaction(inner) } }
    run()
}
