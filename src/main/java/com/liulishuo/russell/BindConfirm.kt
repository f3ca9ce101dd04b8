/*
 * Runs BindConfirmStep, then passes its AuthResponse through AuthResponseNarrowing to give a
 * MaybeAuthenticationResult.
 */
package com.liulishuo.russell

object BindConfirm : Processor<String, MaybeAuthenticationResult> by ProcessorOps.compose(
    BindConfirmStep.toProcessor(),
    AuthResponseNarrowing
)
