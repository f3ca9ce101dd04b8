// Stand-in for FlutterBoost 1.x's container manager: FlutterBoost is not served by any registry.
// The obfuscated name abe is the one the app calls.
package com.idlefish.flutterboost.containers

import com.idlefish.flutterboost.interfaces.IContainerRecord
import com.idlefish.flutterboost.interfaces.IFlutterViewContainer
import java.util.concurrent.atomic.AtomicLong

/** Keeps a record of every open Flutter container, in the order they were opened. */
class FlutterViewContainerManager {

    private val records = ArrayList<ContainerRecord>()

    /** The open containers by unique id, the most recently opened first. */
    fun abe(): Map<String, IContainerRecord> = synchronized(records) {
        LinkedHashMap<String, IContainerRecord>().also { map ->
            records.asReversed().forEach { map[it.uniqueId()] = it }
        }
    }

    /** Records a newly created [container]. */
    fun recordContainer(container: IFlutterViewContainer): ContainerRecord {
        val record = ContainerRecord(container, "container-${nextId.incrementAndGet()}", this)
        synchronized(records) { records.add(record) }
        return record
    }

    fun findRecordById(uniqueId: String): IContainerRecord? =
        synchronized(records) { records.firstOrNull { it.uniqueId() == uniqueId } }

    internal fun remove(record: ContainerRecord) {
        synchronized(records) { records.remove(record) }
    }

    /** Forgets every record, as when FlutterBoost is set up again. */
    fun clear() {
        synchronized(records) { records.clear() }
    }

    private companion object {
        val nextId = AtomicLong()
    }
}

/** The record of one container; its container reports its life through the on* calls. */
class ContainerRecord internal constructor(
    override val container: IFlutterViewContainer,
    private val uniqueId: String,
    private val manager: FlutterViewContainerManager
) : IContainerRecord {

    @Volatile
    private var state = IContainerRecord.State.CREATED

    override fun uniqueId(): String = uniqueId

    override fun state(): IContainerRecord.State = state

    fun onAppear() {
        state = IContainerRecord.State.APPEARED
    }

    fun onDisappear() {
        state = IContainerRecord.State.DISAPPEARED
    }

    /** Ends the record and removes it from the manager. */
    fun onDestroy() {
        state = IContainerRecord.State.DESTROYED
        manager.remove(this)
    }
}
