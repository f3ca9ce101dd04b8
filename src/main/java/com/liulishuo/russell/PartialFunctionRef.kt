package com.liulishuo.russell

/**
 * Collects the cases of a [PartialFunction.partial] block: each [on] adds a case, and an earlier
 * case wins where several are defined.
 */
class PartialFunctionRef<I, O> {
    private var cases: PartialFunction<I, O> = PartialFunction.empty()

    fun on(case: PartialFunction<in I, O>) {
        cases = cases orElse case
    }

    fun build(): PartialFunction<I, O> = cases
}
