/*
 * Creates IABTest instances from a test name, default variation and callbacks, or from an
 * annotated object.
 */
package com.liulishuo.sprout.abtest.abtestbase

interface ABTestFactory {

    fun create(testName: String, defaultName: String, callbacks: Array<OnABChoiceCallBack>, withModulus: Boolean=false): IABTest

    fun createAnnouncer(obj: Any): IABTest

    companion object {
        fun createDefault(abTestRequest: IABTestRequest): ABTestFactory = object : ABTestFactory {
            override fun create(testName: String, defaultName: String, callbacks: Array<OnABChoiceCallBack>, withModulus: Boolean): IABTest {
                return AbTestHelper(testName, defaultName, callbacks, withModulus, abTestRequest)
            }

            // AbTestAnnounceHelper is handed this same factory, and its abTest is returned.
            override fun createAnnouncer(obj: Any): IABTest = AbTestAnnounceHelper(this, obj).abTest
        }

    }
}
