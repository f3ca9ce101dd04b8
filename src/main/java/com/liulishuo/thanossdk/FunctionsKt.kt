/*
 * Adds function composition for one-, two- and three-argument functions: f compose g runs g first
 * and feeds its result to f.
 */
@file:JvmName("FunctionsKt")

package com.liulishuo.thanossdk

internal infix fun <A, B, C> ((B) -> C).compose(g: (A) -> B): ((A) -> C) = { a: A -> this(g(a)) }

internal infix fun <A, B, C, D> ((C) -> D).compose(g: (A, B) -> C): ((A, B) -> D) = { a: A, b: B -> this(g(a, b)) }

internal infix fun <A, B, C, D, E> ((D) -> E).compose(g: (A, B, C) -> D): ((A, B, C) -> E) = { a: A, b: B, c: C -> this(g(a, b, c)) }

/**
 * f composeReversed g equals g compose f, so f runs first; for example {x+1} composeReversed {x*2}
 * maps 3 to 8.
 */
internal infix fun <A, B, C> ((A) -> B).composeReversed(g: (B) -> C): ((A) -> C) = g compose this

internal infix fun <A, B, C, D> ((A, B) -> C).composeReversed(g: (C) -> D): ((A, B) -> D) = g compose this

internal infix fun <A, B, C, D, E> ((A, B, C) -> D).composeReversed(g: (D) -> E): ((A, B, C) -> E) = g compose this
