/*
 * Controller that inflates its data-binding layout once and returns the same root on every later
 * `createView`. `refresh` cancels pending work and rebinds the controller itself under
 * `variableId`, and `onDetach` cancels work and unbinds. All cancellation is funnelled into one
 * `Cancelable`, which collects actions, disposables and jobs. `request` launches a suspend block
 * on the IO dispatcher and registers its job there, so `cancel`, `refresh` and `onDetach` also
 * stop in-flight requests. Failures are logged and then passed to the caller's `onError` on the
 * main thread.
 */
package com.liulishuo.sprout.homepage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.liulishuo.sprout.Cancelable
import com.liulishuo.sprout.ICancelable
import com.liulishuo.sprout.utils.SproutLog
import io.reactivex.disposables.Disposable
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class BaseViewController : ICancelable, IViewController {

    var binding: ViewDataBinding? = null
        private set

    override fun createView(context: Context, group: ViewGroup?): View = inflateView(context, group)

    private fun inflateView(context: Context, group: ViewGroup?): View {
        // Cached binding means a second createView call ignores its context and group and returns
        // the first root.
        val binding = this.binding ?: run {
            LayoutInflater.from(context).run {
                DataBindingUtil.inflate<ViewDataBinding>(this, layoutId, group, false)
            }
        }.also { this.binding = it }

        return binding.root
    }

    override fun onDetach() {
        cancel()
        binding?.unbind()
    }

    override fun refresh() {
        cancel()
        // Binds the controller itself; executePendingBindings applies the new values immediately
        // instead of on the next frame.
        binding?.setVariable(variableId, this)
        binding?.executePendingBindings()
    }

    /**
     * Generated binding id of the layout variable that receives the controller; subclasses can
     * override it to use another variable name.
     */
    protected open val variableId: Int = com.liulishuo.sprout.BR.controller

    abstract val layoutId: Int

    private val cancelable = Cancelable()

    override fun cancel() {
        cancelable.cancel()
    }

    override fun addCancelAction(func: () -> Unit) {
        cancelable.addCancelAction(func)
    }

    override fun addDisposable(disposable: Disposable) {
        cancelable.addDisposable(disposable)
    }

    override fun addJob(job: Job) {
        cancelable.addJob(job)
    }

    fun <T> request(onError: (Throwable) -> Unit = {}, execute: suspend CoroutineScope.() -> T) {
        // The error handler sits on the root coroutine, which is where a coroutine exception
        // handler takes effect. A failure in the inner IO child propagates up to it.
        GlobalScope.launch(context = createErrorHandler { onError(it) }) {
            // Child of the registered outer job, so cancelling that job cancels this IO work as
            // well. The value returned by execute is discarded.
            launch(context = Dispatchers.IO) {
                execute()
            }
        }.also {
            addJob(it)
        }
    }

    // Logs the failure, then reports it to onError on the main thread
    private fun createErrorHandler(onError: (Throwable) -> Unit): CoroutineExceptionHandler =
            object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
                override fun handleException(context: CoroutineContext, exception: Throwable) {
                    // handleException is not a suspend function, so a new coroutine is started to
                    // be able to switch to the main dispatcher.
                    GlobalScope.launch {
                        SproutLog.e("IViewController", "errorHandler", exception)
                        withContext(Dispatchers.Main) {
                            onError(exception)
                        }
                    }
                }
            }
}
