/*
 * Base class for home-tab fragments. It ties each fragment to a view model built for its tab and
 * turns that model's side effects into dialogs or shared handlers. It also asks the tab's dialog
 * queue to show pending dialogs whenever the fragment becomes visible. The view model is created
 * lazily, through the overridable provideViewModel, on first access of dialogViewModel. A dialog
 * side effect first loads its image into a local file. Only once that succeeds does it queue a
 * guide dialog with the tab's dialog manager, and that dialog's dismiss callback lets the queue
 * move on.
 */
package com.liulishuo.sprout.homepage.base

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.liulishuo.sprout.base.BaseFragment
import com.liulishuo.sprout.dmp.DMPManager
import com.liulishuo.sprout.flutter.fragment.GuideUserDialog
import com.liulishuo.sprout.homepage.base.business.BaseFragmentViewModel
import com.liulishuo.sprout.homepage.base.business.MainBaseSideEffect
import com.liulishuo.sprout.homepage.home.model.MainTab
import com.liulishuo.sprout.homepage.home.model.UniversalPopModel
import com.liulishuo.sprout.mvi.CommonSideEffect
import com.liulishuo.sprout.mvi.SideEffect
import com.liulishuo.sprout.prioritydialog.DialogType
import com.liulishuo.sprout.prioritydialog.MainDialogManager
import com.liulishuo.sprout.utils.SproutLog
import com.liulishuo.sprout.utils.showDialog
import kotlinx.coroutines.flow.collect
import java.io.File
import kotlin.Lazy

abstract class MainBaseFragment : BaseFragment() {
  private val TAG = "MainBaseFragment"
  /**
   * Caches the first value read from mainTab, so requireMainTab keeps returning that tab even if
   * an override builds a new one on every read.
   */
  private val mainTabLazy = lazy { mainTab }
  /**
   * True until the first visible transition, so onReshow runs only from the second showing onward.
   */
  private var firstShow = true
  private val dialogViewModelLazy: Lazy<BaseFragmentViewModel> = lazy {
    provideViewModel()
  }
  protected val dialogViewModel by dialogViewModelLazy

  abstract val mainTab: MainTab

  open fun provideViewModel(): BaseFragmentViewModel {
    // The factory ignores modelClass and always builds a BaseFragmentViewModel for this fragment's
    // tab, scoped to this fragment's ViewModel store.
    return ViewModelProviders.of(this, object : ViewModelProvider.Factory {
      @Suppress("UNCHECKED_CAST")
      override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return BaseFragmentViewModel(mainTab) as T
      }
    }).get(BaseFragmentViewModel::class.java)
  }

  fun refreshViewModel() {
    dialogViewModel.loadPageData()
  }

  override fun onVisibilityChanged(visible: Boolean) {
    super.onVisibilityChanged(visible)
    if (visible) {
      if (firstShow) {
        //第一次显示不处理
        firstShow = false
      } else {
        onReshow()
      }
      // Runs on every visible transition, the first one included, so queued dialogs for this tab
      // get a chance to show each time.
      MainDialogManager.showDialogWhenReady(requireMainTab())
    }

  }

  open fun onReshow() {

  }

  private fun requireMainTab(): MainTab {
    return mainTabLazy.value
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Collection runs in the fragment's lifecycle scope and is cancelled with it; side effects
    // matching neither branch are only logged.
    lifecycleScope.launchWhenCreated {
      dialogViewModel.container.sideEffectFlow.collect { sideEffect: SideEffect ->
        SproutLog.d(TAG, "collect sideEffect:$sideEffect")
        when (sideEffect) {
          is MainBaseSideEffect.NavigateToShowCommonDialog -> {
            //弹出用户指引的Dialog
            showCommonDialog(sideEffect.commonDialogModel)
          }
          is CommonSideEffect -> {
            // With no attached activity the CommonSideEffect is dropped.
            activity?.let {
              CommonSideEffect.handle(it, sideEffect)
            }
          }
        }
      }
    }
  }

  fun showCommonDialog(wrapIdentifier: DMPManager.WrapIdentifier<UniversalPopModel>) {
    Glide.with(this)
      .asFile()
      .load(wrapIdentifier.data?.imageUrl).listener(object : RequestListener<File> {
        override fun onResourceReady(
          resource: File?,
          model: Any?,
          target: Target<File>?,
          dataSource: DataSource?,
          isFirstResource: Boolean
        ): Boolean {
          SproutLog.d(TAG, "path:${resource?.absolutePath}")

          // A null file means nothing is queued, so no dialog appears.
          resource?.let { file ->
            MainDialogManager.showInQueue(mainTab, DialogType.CommonDialog) { manager, host ->
              //弹出用户指引的 Dialog
              GuideUserDialog.newInstance().also { guideUserDialog ->
                guideUserDialog.setImagePath(file.absolutePath ?: "")
                guideUserDialog.withGuideInterface(object : GuideUserDialog.guideUserInterface {
                  override fun onImageClicked() {
                    // Passes the same wrapIdentifier back so the view model can act on the popup
                    // that was clicked.
                    dialogViewModel.onGoForBuyCourseClick(wrapIdentifier)
                  }

                  override fun onShown() {
                    dialogViewModel.onCommonDialogShow(wrapIdentifier);
                  }

                  override fun onDismissed() {
                    // Tells the manager this dialog is gone so it can show the next one in its
                    // queue.
                    manager.onDialogDismiss()
                  }
                })
                // The queue's host must be a FragmentActivity for this cast to succeed.
                guideUserDialog.showDialog((host as FragmentActivity).supportFragmentManager, "GuideUserDialog")
              }
            }
          }

          // Returning true marks the result as handled here, so the submitted target is not
          // notified.
          return true
        }

        override fun onLoadFailed(
          e: GlideException?,
          model: Any?,
          target: Target<File>?,
          isFirstResource: Boolean
        ): Boolean {
          // A failed load is only logged: no dialog is queued and onCommonDialogShow is never
          // called.
          SproutLog.d(TAG, "showCommonDialog onLoadFailed url: ${wrapIdentifier.data?.imageUrl}")
          return true
        }
      }).submit()
  }
}
