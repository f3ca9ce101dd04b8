package com.liulishuo.sprout.mvi

/**
 * A one-off event a page's [BaseViewModel] sends to its fragment (navigate, toast, track): each is
 * delivered once, unlike a [PageState], which is re-rendered.
 */
abstract class SideEffect
