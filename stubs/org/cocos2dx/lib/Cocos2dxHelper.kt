// Stand-in for Cocos2d-x's Cocos2dxHelper: Cocos2d-x is not served by any registry. Written from
// the app's callers: the app's helper extends it and adds its own JNI functions.
package org.cocos2dx.lib

/** Base of the engine's Java-side helper; the stand-in engine needs nothing from it. */
open class Cocos2dxHelper
