package com.liulishuo.russell

/**
 * Marks an error that only means the user backed out (closed the WeChat page, the captcha, the QQ
 * login and so on), so screens show "cancelled" instead of a failure.
 */
interface LoginCancelled
