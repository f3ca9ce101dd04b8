/*
 * Defines a per-user store of key/value maps and a process-wide instance, storage, that starts as
 * DefaultStorage. Assigning storage switches the implementation for every caller that reads it
 * afterwards.
 */
package com.liulishuo.dmp.utils

interface DMPStorage {
    fun loadAll(): HashMap<String, Any>
    fun saveUserData(user: String, data: Map<String, Any>)
    fun loadUserData(user: String): Map<String, Any>
    fun clearUserData(user: String)

    companion object {
        // current storage implementation, DefaultStorage until replaced
        var storage: DMPStorage = DefaultStorage
    }

    // default implementation of storage
    object DefaultStorage : DMPStorage {
        override fun saveUserData(user: String, data: Map<String, Any>) {
        }

        override fun loadAll(): HashMap<String, Any> {
            TODO("not implemented")
        }

        /**
         * Returns an empty map for any user, so reads find no keys until storage is replaced.
         */
        override fun loadUserData(user: String): Map<String, Any> {
            return emptyMap()
        }

        override fun clearUserData(user: String) {
        }
    }
}
