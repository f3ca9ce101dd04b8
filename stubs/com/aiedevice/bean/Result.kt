// Stand-in for the aiedevice SDK's Result: the vendor SDK is not served by any registry.
package com.aiedevice.bean

/** The result of a device configuration; the stand-in never produces one (no device). */
class Result
