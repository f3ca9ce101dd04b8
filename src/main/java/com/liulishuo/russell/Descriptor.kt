package com.liulishuo.russell

/**
 * Names a step of a login flow. A flow records the descriptors of the steps it passed, so an error
 * tells where it stopped ([ProcessorException.descriptors]); a descriptor's toString is its
 * readable name.
 */
interface Descriptor
