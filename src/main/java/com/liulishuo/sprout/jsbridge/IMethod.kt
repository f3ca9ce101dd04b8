package com.liulishuo.sprout.jsbridge

interface IMethod {
    /**
     * 自定义方法
     *
     * @param name 方法名
     * @return 字符串
     */
    fun callMethod(name: String): String
}
