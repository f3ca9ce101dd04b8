/*
 * Evaluates a JSON rule tree against a map of input fields. evaluateRule reads op, lhs and rhs. An
 * operand of type "func" holds a nested rule, which is evaluated first by recursion, and its
 * result replaces the operand. evaluate then dispatches on op to calculate, compareField,
 * logicalOp, checkEquality, checkContainment or logicalNot. For comparison, equality and
 * containment, the left value is a key into the input map. For arithmetic and logic, the operand
 * values are used directly.
 */
package com.liulishuo.dmp.utils

import org.json.JSONArray
import org.json.JSONObject

object ParseUtils {
    /**
     * The tag can be read from outside, but only this object can reassign it.
     */
    var TAG = "LLS.DMP.ParseUtils"
        private set

    /**
     * @param  map  输入的Map<String,Any>
     * @param  ruleJson   规则JSON
     */
    fun evaluateRule(ruleJson: JSONObject, map: HashMap<String, Any>): Any {

        //        op 可能值（! || && > < ==  contains in ）

        val op = ruleJson.optString("op")
        var lhs: JSONObject? = ruleJson.optJSONObject("lhs")
        var rhs: JSONObject? = ruleJson.optJSONObject("rhs")

        // When lhs or rhs is absent, its type and value are null and the operand is treated as a
        // literal. A null rhs value then fails the !! below, and the catch turns that into false.
        var lhsType: String? = lhs?.optString("type")
        var lhsValue: Any? = lhs?.opt("value")
        var rhsType: String? = rhs?.optString("type")
        var rhsValue: Any? = rhs?.opt("value")

        try {//最外层try，保证规则异常不会造成crash
            // A func operand must be a JSON rule object. For example, lhs {type:"func",
            // value:{op:">", lhs:{value:"age"}, rhs:{value:18}}} with op "&&" and rhs {value:true}
            // becomes evaluate("&&", <age rule result>, true).
            if (lhsType == "func") {
                if (lhsValue !is JSONObject) {
                    LLog.e(TAG, "规则解析异常")
                    return false
                }
                var lhsResult = evaluateRule(lhsValue, map)
                if (rhsType == "func") {
                    if (rhsValue !is JSONObject) {
                        LLog.e(TAG, "规则解析异常")
                        return false
                    }
                    var rhsResult = evaluateRule(rhsValue, map)
                    return evaluate(op, lhsResult, rhsResult, map)
                } else {
                    return evaluate(op, lhsResult, rhsValue!!, map)
                }
            } else {
                if (rhsType == "func") {
                    if (rhsValue !is JSONObject) {
                        LLog.e(TAG, "规则解析异常")
                        return false
                    }
                    var rhsResult = evaluateRule(rhsValue, map)
                    return evaluate(op, lhsValue, rhsResult, map)
                } else {
                    return evaluate(op, lhsValue, rhsValue!!, map)
                }
            }
        } catch (e: Exception) {
            // Any exception below this point ends the rule as false. That includes the
            // NullPointerException that evaluate throws for a null left operand. In a nested rule,
            // that false becomes the operand value for the parent rule.
            e.printStackTrace()
            return false
        }

    }

    /**
     * Returns the Double from calculate for arithmetic and a Boolean otherwise. result starts as
     * false, so a wrongly typed operand or an unlisted op returns false.
     */
    fun evaluate(op: String, leftValue: Any?, rightValue: Any, inputMap: HashMap<String, Any>): Any {

        var result: Any = false
        when (op) {
            "+", "-", "*", "/", "%" -> {
                var leftNumber: Double
                // Numeric strings are accepted: "3.5" becomes 3.5, but "abc" throws
                // NumberFormatException and the operation yields false.
                if (leftValue is String) {
                    try {
                        leftNumber = leftValue.toDouble()
                    } catch (e: Exception) {
                        LLog.e(TAG, "算术运算符只接收number")
                        return result
                    }
                } else if (leftValue is Number) {
                    leftNumber = leftValue.toDouble()
                } else {
                    LLog.e(TAG, "算术运算符只接收number")
                    return result
                }
                var rightNumber: Double
                if (rightValue is String) {
                    try {
                        rightNumber = rightValue.toDouble()
                    } catch (e: Exception) {
                        LLog.e(TAG, "算术运算符只接收number")
                        return result
                    }
                } else if (rightValue is Number) {
                    rightNumber = rightValue.toDouble()
                } else {
                    LLog.e(TAG, "算术运算符只接收number")
                    return result
                }
                result = calculate(op, leftNumber, rightNumber)
            }

            "<", ">", "<=", ">=" -> {// 关系运算符  "<", ">", "<=", ">="
                // The right side must be a number or a numeric string. The left side must be a
                // field name, which compareField looks up.
                var rightNumber: Double
                if (rightValue is String) {
                    try {
                        rightNumber = rightValue.toDouble()
                    } catch (e: Exception) {
                        LLog.e(TAG, "关系运算符右边只接收number!!String转Number失败")
                        return result
                    }
                } else if (rightValue is Number) {
                    rightNumber = rightValue.toDouble()
                } else {
                    LLog.e(TAG, "关系运算符右边只接收number!!")
                    return result
                }
                if (leftValue is String) {
                    result = compareField(op, leftValue, rightNumber, inputMap)
                } else {
                    LLog.e(TAG, "关系运算符左边应为String!!")
                    return result
                }
            }

            "&&", "||" -> // 逻辑运算符 "&&", "||", ( "!" 是一目运算符)
                if (leftValue is Boolean && rightValue is Boolean) {
                    // Only real Booleans are accepted here, unlike "!", which also takes strings.
                    result = logicalOp(op, leftValue, rightValue)
                } else {
                    LLog.e(TAG, "输入值不为boolean值!")
                    return result
                }

            "==", "!=" -> // 相等运算符
                if (leftValue == null) {
                    // A null left key throws instead of returning false, and evaluateRule's catch
                    // converts it to false.
                    throw NullPointerException()
                } else {
                    result = checkEquality(op, leftValue, rightValue, inputMap)
                }

            "contains", "in" // 包含运算符
            -> if (leftValue == null) {
                throw NullPointerException()
            } else {
                result = checkContainment(op, leftValue, rightValue, inputMap)
            }

            "!" -> {// 逻辑运算符
                var boolValue: Boolean
                if (rightValue is String) {
                    try {
                        // toBoolean gives true only for "true" in any letter case, so "!" on "yes"
                        // yields true.
                        boolValue = rightValue.toBoolean()
                    } catch (e: Exception) {
                        LLog.e(TAG, "关系运算符!右边应为boolean!!")
                        return result
                    }

                } else if (rightValue is Boolean) {
                    boolValue = rightValue
                } else {

                    LLog.e(TAG, "关系运算符!右边应为boolean!!")
                    return result
                }
                result = logicalNot(op, boolValue)
            }
        }
        // Early returns skip this log line.
        LLog.d(TAG, "result ===> op = $op, left = $leftValue, right = $rightValue,  $result")
        return result
    }

    /**
     * An unknown op returns 0.0. Division uses Double rules, so 1/0 is Infinity and 5 % 0 is NaN,
     * with no exception.
     */
    fun calculate(op: String, left: Double, right: Double): Double {
        var result = 0.0

        when (op) {
            "+" -> result = left + right
            "-" -> result = left - right
            "/" -> result = left / right
            "*" -> result = left * right
            "%" -> result = left % right
        }

        return result
    }


    @Suppress("SAFE_CALL_WILL_CHANGE_NULLABILITY")
    fun compareField(op: String, leftValue: String, rightNumber: Double, inputMap: HashMap<String, Any>): Boolean {
        // A field missing from inputMap makes the comparison true. For example, age="20" with ">="
        // and 18 gives 20.0 >= 18.0, which is true.
        var result = false
        var field: Any? = inputMap[leftValue]
        if (field == null) {
            return true
        } else {
            if (field is String) {
                // A non-numeric string throws NumberFormatException here, and that reaches
                // evaluateRule's catch.
                field = field.toDouble()
            }
            if (field !is Number) {
                LLog.e(TAG, "关系运算符比较的必须是数字!输入的不是数字!")
                return result
            }
            result = when (op) {
                "<" -> field.toDouble() < rightNumber
                ">" -> field.toDouble() > rightNumber
                "<=" -> field.toDouble() <= rightNumber
                ">=" -> field.toDouble() >= rightNumber
                else -> false// incorrect op
            }
            return result
        }
    }

    fun checkEquality(op: String, leftValue: Any, rightValue: Any, inputMap: HashMap<String, Any>): Boolean {
        var result = false
        // Values are compared as strings, so Int 5 equals "5", but Double 5.0 ("5.0") does not. A
        // missing field returns true for both "==" and "!=".
        val field = inputMap[leftValue.toString()]
        if (field == null) {
            return true
        } else {
            when (op) {
                "==" -> result = field.toString() == rightValue.toString()
                "!=" -> result = field.toString() != rightValue.toString()
                else -> Unit
            }
            return result
        }
    }

    /**
     * Any op other than "&&" or "||" gives false.
     */
    fun logicalOp(op: String, left: Boolean, right: Boolean): Boolean = when (op) {
        "&&" -> left && right
        "||" -> left || right
        else -> false
    }

    fun logicalNot(op: String, value: Boolean): Boolean {
        return if (op == "!") !value else false
    }

    fun checkContainment(op: String, leftValue: Any, rightValue: Any, map: HashMap<String, Any>): Boolean {
        when (op) {

            "contains" -> {
                // For "contains", the named field must be an Iterable or a String. A list matches
                // the raw right value, or its Int form when the raw check fails. With a
                // non-numeric value such as "vip", toInt then throws, and evaluateRule returns
                // false.
                val containerList = map[leftValue.toString()]
                if (containerList != null && containerList is Iterable<*>) {
                    if (containerList.contains(rightValue) || containerList.contains(rightValue.toString().toInt())) {
                        return true
                    }
                } else if(containerList is String) {
                    // A String field must equal the value exactly; this is not a substring match.
                    return containerList == rightValue.toString()
                } else {
                    return false
                }
            }

            "in" -> {
                // For "in", the right value must be a JSONArray from the rule. For example,
                // city="SH" against ["BJ","SH"] matches on the second item.
                if (rightValue is JSONArray) {
                    val target = map[leftValue.toString()]
                    // An empty array runs no iterations and falls through to false.
                    for (i in 0..rightValue.length() - 1) {
                        var item = rightValue.opt(i)
                        // Items match by equality or by string form. A missing field has target
                        // null, which compares as the string "null".
                        if (item == target || item.toString() == target.toString()) {
                            return true
                        }
                    }
                }
            }
        }
        // Reached when there is no match or op is neither "contains" nor "in".
        return false
    }

}
