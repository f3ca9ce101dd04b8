/*
 * Failure outcome with a code, a message and a JSON array of details that is empty by default;
 * toString prints all three.
 */
package com.liulishuo.dmp.model

import org.json.JSONArray

data class FailureResult (var code:String,var msg:String,var data:JSONArray= JSONArray()){
    fun getDataJson():JSONArray{
        return data
    }

    override fun toString(): String {
        return """result = Fail
                 |Code = $code
                 |msg = $msg
                 |data = $data
                 |""".trimMargin()

    }
}
