// Stand-in for Google Play services' Task and Tasks (not served by any registry here): a task runs
// its work on a thread of its own, and Tasks.await waits for it.
package com.google.android.gms.tasks

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

class Task<T> private constructor(internal val future: CompletableFuture<T>) {
    companion object {
        fun <T> run(work: () -> T): Task<T> = Task(CompletableFuture.supplyAsync(work))
    }
}

object Tasks {
    @JvmStatic
    @Throws(ExecutionException::class, InterruptedException::class)
    fun <T> await(task: Task<T>): T = task.future.get()
}
