package com.liulishuo.russell

import android.content.Context
import com.liulishuo.russell.internal.Either

/** A [ProcessorBuilder] that builds the processor for the `LOGIN_BY_PWD` auth flow. */
internal class LoginByPasswordLabeledBuilder(tagName: String) : ProcessorBuilder<LoginByPassword, MaybeAuthenticationResult> {
  /**
   * The LoginByPassword companion builds this with the tag "LoginByPassword".
   */
  override val tag: String = tagName

  /** Runs [LoginByPassword.Step] and narrows its [AuthResponse] with [AuthResponseNarrowing]. */
  override fun build(): (ProcessorSuccess<LoginByPassword>, AuthContext, Context, (Either<Throwable, ProcessorSuccess<MaybeAuthenticationResult>>) -> Unit) -> () -> Unit =
    LoginByPassword.Step.toProcessor().compose(AuthResponseNarrowing)

}
