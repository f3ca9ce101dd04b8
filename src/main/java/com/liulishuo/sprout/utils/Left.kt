package com.liulishuo.sprout.utils

data class Left<out L>(val value: L) : Either<L, Nothing>() {
    override fun <V0, V0_Error> accept(visitor: Visitor0<L, V0, V0_Error>): Either<V0, V0_Error> =
     visitor.onLeft(value)

    override fun <V1, V1_Error, A1> accept(
     visitor: Visitor1<L, V1, V1_Error, A1>,
     arg1: A1
    ): Either<V1, V1_Error> = visitor.onLeft(value, arg1)

    override fun <V2, V2_Error, A1, A2> accept(
     visitor: Visitor2<L, V2, V2_Error, A1, A2>,
     arg1: A1,
     arg2: A2
    ): Either<V2, V2_Error> = visitor.onLeft(value, arg1, arg2)

    override fun <V3, V3_Error, A1, A2, A3> accept(
     visitor: Visitor3<L, V3, V3_Error, A1, A2, A3>,
     arg1: A1,
     arg2: A2,
     arg3: A3
    ): Either<V3, V3_Error> = visitor.onLeft(value, arg1, arg2, arg3)
}
