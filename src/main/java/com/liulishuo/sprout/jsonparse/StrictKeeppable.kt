/*
 * Empty marker interface; implementing it sends a type through Moshi in CommonJsonHelper.
 */
package com.liulishuo.sprout.jsonparse

interface StrictKeeppable {
}
