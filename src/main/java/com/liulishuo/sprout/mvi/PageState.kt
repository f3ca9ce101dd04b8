package com.liulishuo.sprout.mvi

/**
 * The state a page's [BaseViewModel] holds and its fragment renders. Pages derive their own sealed
 * states from it; [CommonPageState.Uninitialized] is the state before anything has loaded.
 * Whether a state came from the cache is kept beside it ([isCache]), not in it.
 */
abstract class PageState
