package com.liulishuo.sprout.live

// 网络状态
sealed class NetworkType
