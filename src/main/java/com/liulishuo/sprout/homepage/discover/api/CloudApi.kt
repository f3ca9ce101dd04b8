/*
 * Suspending Retrofit GET that downloads a stored JSON file and parses it into a list of lesson id
 * strings.
 */
package com.liulishuo.sprout.homepage.discover.api

import com.liulishuo.sprout.jsonparse.StrictKeeppable
import retrofit2.http.GET
import retrofit2.http.Query

interface CloudApi {

    /**
     * Omitting path uses the default config file.
     */
    @GET("/storage/shared/json")
    suspend fun getDiscoverExtensionRecommendConfig(
        @Query("path") path: String = "/sprout-native/discover_extension_recommend_config.json"
    ): ExtensionRecommendConfig

    data class ExtensionRecommendConfig(
        val lessonIds: List<String>
    ) : StrictKeeppable
}
