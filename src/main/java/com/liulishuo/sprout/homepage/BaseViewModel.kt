/*
 * Base ViewModel that gives screens LiveData for loading dialogs, page state (normal, error,
 * empty), messages and activity launches, and runs background coroutine work. requestWithLoading
 * shows the dialog, runs the task on Dispatchers.Default, then hides the dialog and reports
 * failures through onError on the main thread. request runs the task the same way, without the
 * dialog. Both launch in GlobalScope and register the job with the shared Cancelable, so onCleared
 * cancels all registered jobs, disposables and cancel actions.
 */
package com.liulishuo.sprout.homepage

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.liulishuo.sprout.Cancelable
import com.liulishuo.sprout.ICancelable
import com.liulishuo.sprout.homepage.home.model.DialogBean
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

/**
 * 所有ViewModel 的基类
 */
open class BaseViewModel : ViewModel(), ICancelable {
    /**
     * 用来处理任务的取消
     */
    private val cancelable = Cancelable()

    /**
     * 用来控制打开Activity
     */
    var activityLaunchLiveData = MutableLiveData<ActivityLaunch>()

    /**
     * Pairs an integer type code with an optional payload; the code's meaning is left to the
     * observer of activityLaunchLiveData.
     */
    data class ActivityLaunch(val type: Int, val data: Any?)


    /**
     * 进度条的弹出和关闭
     */
    val dialogLiveData = DialogLiveData<DialogBean>()

    /**
     * Observing is tied to the owner's lifecycle, so the observer stops receiving dialog events
     * once the owner is destroyed.
     */
    fun observeDialog(owner: LifecycleOwner, observer: Observer<DialogBean>) {
        dialogLiveData.observe(owner, observer)
    }

    /**
     * 页面类型的控制
     *
     * 正常页、错误页、空白页
     */
    protected val pageTypeLiveData =
        MutableLiveData<PageType>().apply { value = PageType.Normal }

    fun observePageType(owner: LifecycleOwner, observer: Observer<PageType>) {
        pageTypeLiveData.observe(owner, observer)
    }

    /**
     * Each call builds a new mapped LiveData, so keep the result rather than calling this again on
     * every observe.
     */
    fun isError(): LiveData<Boolean> = Transformations.map(pageTypeLiveData, IsErrorMapper)

    fun isEmpty(): LiveData<Boolean> = Transformations.map(pageTypeLiveData, IsEmptyMapper)

    /**
     * The page type starts as Normal, so an observer of this sees true first until a subclass
     * changes the page type.
     */
    fun isNormal(): LiveData<Boolean> = Transformations.map(pageTypeLiveData, IsNormalMapper)

    /**
     * 提示消息的文本
     */
    val messageLiveData = MutableLiveData<String>()

    enum class PageType {
        Normal,
        Error,
        Empty
    }

    /**
     * 发起一个 带loading 的请求，
     *
     * @param onError 出错时的回调
     * @param execute 执行的任务
     *
     */
    fun <T> requestWithLoading(
        onError: (Throwable) -> Unit = {},
        execute: suspend CoroutineScope.() -> T
    ) {


        // The dialog is set before launching, on the caller's thread, which must be the main
        // thread for setValue.
        dialogLiveData.setValue(true)

        // GlobalScope is not tied to this ViewModel, so only the addJob call below lets onCleared
        // cancel this work.
        val job = GlobalScope.launch(
            createErrorHandler {
                // Throwables that escape the try/catch below reach this handler, which runs
                // onError and hides the dialog on the main thread.
                onError.invoke(it)
                dialogLiveData.setValue(false)
            }
        ) {

            // The task runs off the main thread; the dialog and onError updates are posted back to
            // Main because LiveData setValue requires it.
            launch(context = Dispatchers.Default) {
                try {
                    execute.invoke(this)
                    launch(context = Dispatchers.Main) {
                        dialogLiveData.setValue(false)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    launch(context = Dispatchers.Main) {
                        onError.invoke(e)
                        dialogLiveData.setValue(false)
                    }
                }
            }
        }

        addJob(job)

    }

    /**
     * 发起一个不带 loading 的请求，会自动转到子线程去执行
     */
    fun <T> request(
        onError: (Throwable) -> Unit = {},
        execute: suspend CoroutineScope.() -> T
    ) {
        // There is no try/catch here, so any failure in execute goes to the handler, which logs it
        // and calls onError on Main.
        val job = GlobalScope.launch(createErrorHandler(onError)) {
            launch(context = Dispatchers.Default) {
                execute.invoke(this)
            }
        }

        addJob(job)

    }

    private fun createErrorHandler(onError: (Throwable) -> Unit): CoroutineExceptionHandler =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
            CoroutineExceptionHandler {
            // handleException can run on any thread, so a new coroutine logs the error and then
            // switches to Main for onError.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                GlobalScope.launch {

                    // 记录日志
                    SproutLog.e("BaseViewModel", "errorHandler", exception)

                    // 在主线程回调 onError
                    withContext(context = Dispatchers.Main) {
                        onError.invoke(exception)
                    }
                }
            }
        }

    /**
     * Clearing the ViewModel cancels every job, disposable and cancel action registered through
     * this class.
     */
    override fun onCleared() {
        super.onCleared()
        //取消所有的 任务和 DISPOSABLE
        cancel()
    }


    override fun addJob(job: Job) {
        cancelable.addJob(job)
    }

    override fun addDisposable(disposable: Disposable) {
        cancelable.addDisposable(disposable)
    }

    override fun cancel() {
        cancelable.cancel()
    }

    override fun addCancelAction(func: () -> Unit) {
        cancelable.addCancelAction(func)
    }

}
