package com.liulishuo.sprout.qrcode

import com.liulishuo.sprout.utils.SproutLog
import java.net.URI

object UrlUtil {

  const val TAG = "UrlUtil"

  /**
   * URI reads a host only when a scheme is present; a bare "example.com" parses as a path with a
   * null host, so entries without http(s) get one prepended.
   */
  private val findHost: (String) -> String = {
    val url = if (it.startsWith("http://") or it.startsWith("https://")) {
      URI.create(it)
    } else {
      URI.create("http://$it")
    }

    url.host
  }

  /**
   * 判断URL是不是安全的网址
   * @param url 需检测网址
   * @param hostBlackList 默认不信任的网址
   * @param hostWhiteList 默认及信任的网址
   * @param wildcardDomainWhiteList 默认信任的网址，但子域名是未被特别声明
   */
  fun isSafeLink(
      url: String,
      hostBlackList: List<String>,
      hostWhiteList: List<String>,
      wildcardDomainWhiteList: List<String>
  ): Boolean {

    // Any parse failure, including a null host or a malformed list entry, ends in the catch and
    // returns false.
    try {
      val uri = URI.create(url)
      val host = uri.host
      // The blacklist is checked first, so a host listed in both lists is rejected; the blacklist
      // host comparison ignores letter case.
      val isHostBlacklist = hostBlackList.map(findHost).any { it.equals(host, ignoreCase = true) }

      if (isHostBlacklist) return false

      val isHostWhiteList = hostWhiteList.map(findHost).contains(host)

      if (isHostWhiteList) return true

      val isWildcardDomainWhiteList = host.split(".").let {
        val domains = it
        wildcardDomainWhiteList.any {
          val whiteListDomains = it.split(".")
          if (whiteListDomains.isEmpty() || domains.size < whiteListDomains.size) {
            false
          } else {
            domains.subList(domains.size - whiteListDomains.size, domains.size)
                .toTypedArray()
                .contentEquals(
                    whiteListDomains.toTypedArray()
                )
          }
        }
      }

      return isWildcardDomainWhiteList

    } catch (e: Exception) {
      SproutLog.e(TAG, "isSafeLink", e)
    }

    return false
  }
}
