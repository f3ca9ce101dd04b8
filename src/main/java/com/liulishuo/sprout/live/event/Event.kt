/*
 * Sealed root type for the live events that EventPublisher delivers to its observers.
 */
package com.liulishuo.sprout.live.event

sealed class Event
