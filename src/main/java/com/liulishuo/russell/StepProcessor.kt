/*
 * Adapts a single step to a function that takes and returns ProcessorSuccess wrappers, so steps
 * can be chained while a descriptor path records which steps ran. The call unwraps input.result,
 * runs the step (or its Swizzle replacement) and wraps the outcome. A failure becomes a
 * ProcessorException carrying a path, and a success becomes a ProcessorSuccess carrying the input
 * path. Subclasses supply descriptor and the SingleStep invoke.
 */
package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.Either
import com.liulishuo.russell.internal.Left
import com.liulishuo.russell.internal.Right

abstract class StepProcessor<T, R> :
        SingleStep<T, R>,
        (ProcessorSuccess<T>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<R>>) -> Unit) -> () -> Unit {

    /**
     * The returned cancel closure is whatever the executed step's invoke returns; nothing extra is
     * added here.
     */
    override fun invoke(
            input: ProcessorSuccess<T>,
            context: AuthContext,
            android: Context,
            callback: (Either<Throwable, ProcessorSuccess<R>>) -> Unit
    ): () -> Unit {
        // 上下文是 Swizzle 时，可能换成另一个 Step 来执行；
        // 结果里的 descriptor 路径末尾不是当前 Step 时，追加当前 Step 的 descriptor
        return with((context as? Swizzle)?.swizzle(this) ?: this) {
            // Inside with, this call resolves to the SingleStep extension invoke of the chosen
            // processor, fed the bare input value.
            context.invoke(input.result, android) { either ->
                callback(
                        when (either) {
                            is Left -> {
                                val throwable = when (val it = either.value) {
                                    is ProcessorException -> {
                                        // An error that is already a ProcessorException keeps its
                                        // own path, which may already name deeper steps, rather
                                        // than the input path.
                                        val error = it.error
                                        val paths = it.descriptors
                                        ProcessorException.wrap(
                                                error,
                                                paths.lastOrNull().let { last ->
                                                    if (last == this@StepProcessor.descriptor) {
                                                        paths
                                                    } else {
                                                        // For example, path [A, B] with descriptor C gives
                                                        // [A, B, C]; if the tail is already C, the path
                                                        // stays [A, B, C].
                                                        paths.plus(this@StepProcessor.descriptor)
                                                    }
                                                }
                                        )
                                    }
                                    else -> {
                                        // Any other throwable has no path of its own, so it takes
                                        // the path the input arrived with.
                                        val paths = input.descriptors
                                        ProcessorException.wrap(
                                                it,
                                                paths.lastOrNull().let { last ->
                                                    if (last == this@StepProcessor.descriptor) {
                                                        paths
                                                    } else {
                                                        paths.plus(this@StepProcessor.descriptor)
                                                    }
                                                }
                                        )
                                    }
                                }
                                Either.left(throwable)
                            }
                            is Right -> Either.right(
                                    ProcessorSuccess(
                                            input.descriptors.lastOrNull().let { last ->
                                                if (last == this@StepProcessor.descriptor) {
                                                    input.descriptors
                                                } else {
                                                    input.descriptors.plus(this@StepProcessor.descriptor)
                                                }
                                            }, either.value
                                    )
                            )
                        }
                )
            }
        }
    }

    /**
     * Compared with == against the tail of a path, so equality decides whether this step is
     * appended.
     */
    abstract val descriptor: Descriptor
}
