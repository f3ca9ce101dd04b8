// Stand-in for the aiedevice SDK's basic.net.ResultListener: the vendor SDK is not served by any
// registry. In Java on purpose: the app's Kotlin callers override onSuccess/onError with nullable
// parameters in some places and non-null ones in others, which only a Java base (platform types)
// accepts.
package com.aiedevice.basic.net;

import com.aiedevice.basic.bean.ResultSupport;

/** Hears the outcome of a cloud call: a reply, or an error code and message. */
public abstract class ResultListener {
    public abstract void onSuccess(ResultSupport resultSupport);

    public abstract void onError(int code, String message);
}
