/*
 * Pairs two descriptors into one; as a data class, equality compares both sides.
 */
package com.liulishuo.russell

internal data class CombineDescriptor(val left: Descriptor, val right: Descriptor) : Descriptor
