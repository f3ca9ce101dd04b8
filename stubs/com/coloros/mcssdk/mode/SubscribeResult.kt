// Stand-in for the OPPO push SDK's SubscribeResult: the vendor SDK is not served by any registry.
package com.coloros.mcssdk.mode

/** One entry of an alias/tag/account result list; the app only passes the lists along. */
class SubscribeResult
