/*
 * Builds an IABTest from an object whose class carries the ABTest annotation. The constructor
 * scans the object's member functions, wraps each ABTestMethod-annotated one as a choice callback
 * keyed by its annotation name, and notes the one marked isDefault. The factory receives the test
 * name, that default name, the callbacks and the useDefault flag. When a choice is resolved, its
 * callback invokes the matching function on obj by reflection, either directly or as a suspend
 * call.
 */
package com.liulishuo.sprout.abtest.abtestbase

import com.liulishuo.sprout.utils.SproutLog
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspend
import kotlin.reflect.full.memberFunctions

/**
 * abTest helper 将方法调用信息转化成abtest格式
 *
 * @param abTestFactory 生成工厂
 * @param obj 方法调用类
 */
class AbTestAnnounceHelper(private val abTestFactory: ABTestFactory, private val obj: Any) {

    /**
     * Keys are annotation names, so if two functions share a name, the one scanned last replaces
     * the earlier entry.
     */
    private val methodMap = HashMap<String, TestMethod>()

    lateinit var abTest: IABTest
        private set

    /**
     * Set only when an annotated function has isDefault; with none, reading it for the factory
     * call throws UninitializedPropertyAccessException, and with several the last scanned wins.
     */
    private lateinit var defaultMethod: TestMethod

    private val TAG = "AbTestAnnounceHelper"

    private inner class TestMethod(var methodName: String, var method: KFunction<*>) {
        override fun hashCode(): Int {
            return method.hashCode()
        }

        override fun equals(other: Any?): Boolean {
            return method == other
        }
    }

    init {

        //获取ABTest注解对象
        val abTestAnnotation = (obj::class.java).getAnnotation(ABTest::class.java)
            ?: throw IllegalArgumentException("must announce by abTest")

        val methods = ArrayList<OnABChoiceCallBack>()
        for (method in obj::class.memberFunctions) {
            val methodAnnotation = method.annotations.filterIsInstance<ABTestMethod>().firstOrNull()
            if (methodAnnotation != null) {
                val testMethod = TestMethod(methodAnnotation.name, method)
                methodMap[testMethod.methodName] = testMethod
                methods.add(object :
                    OnABChoiceCallBack(testMethod.methodName) {
                    // Each callback captures its own testMethod, so resolving a choice calls only
                    // that function.
                    override fun resolveValue(): Any? = callMethod(testMethod)
                    override suspend fun resolveValueSuspend(): Any? {
                        return callMethodSuspend(testMethod)
                    }
                })
                if (methodAnnotation.isDefault) {
                    defaultMethod = testMethod
                }
            }
        }

        abTest = abTestFactory.create(
            abTestAnnotation.testName,
            defaultMethod.methodName,
            methods.toTypedArray(),
            abTestAnnotation.useDefault
        )
    }

    private fun callMethod(testMethod: TestMethod): Any? {
        try {
            // Only obj is passed, as the receiver, so this works only for functions with no other
            // parameters.
            return testMethod.method.call(obj)
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            SproutLog.e(TAG, "callMethod fail ${this.toString()}", e)
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            SproutLog.e(TAG, "callMethod fail ${this.toString()}", e)
        }
        // Reflection failures are logged and become a null result; other exceptions still reach
        // the caller.
        return null
    }

    private suspend fun callMethodSuspend(testMethod: TestMethod): Any? {
        try {
            // Same handling as callMethod, but awaited inside a coroutine so suspend functions can
            // be chosen.
            return testMethod.method.callSuspend(obj)
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
            SproutLog.e(TAG, "callMethod fail ${this.toString()}", e)
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
            SproutLog.e(TAG, "callMethod fail ${this.toString()}", e)
        }

        return null
    }
}
