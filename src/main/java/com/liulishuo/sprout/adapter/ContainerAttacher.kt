/*
 * Forwards the orbit container of a ContainerHost supplied later, so a subclass can act as a host
 * for PageState and SideEffect.
 */
package com.liulishuo.sprout.adapter

import com.liulishuo.sprout.mvi.PageState
import com.liulishuo.sprout.mvi.SideEffect
import org.orbitmvi.orbit.Container
import org.orbitmvi.orbit.ContainerHost

open class ContainerAttacher : ContainerHost<PageState, SideEffect> {

    private lateinit var containerHost: ContainerHost<PageState, SideEffect>

    /**
     * Reading this before setContainerHost throws UninitializedPropertyAccessException.
     */
    override val container: Container<PageState, SideEffect>
        get() = containerHost.container

    fun setContainerHost(containerHost: ContainerHost<PageState, SideEffect>) {
        this.containerHost = containerHost
    }
}
