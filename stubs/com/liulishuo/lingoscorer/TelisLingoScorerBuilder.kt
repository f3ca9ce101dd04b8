// Stand-in for the maker's speech-scoring library (TelisLingoScorerBuilder): no registry serves
// it. Written from the app's calls: configures exercise scoring (exercise id + model file).
package com.liulishuo.lingoscorer

/**
 * Builds a [LingoScorer] for an exercise whose expected answer comes with the model.
 */
class TelisLingoScorerBuilder : LingoScorerBuilder() {

    /** The exercise to score and the model file that holds it. */
    class Exercise(val exerciseId: String, val modelPath: String)

    private var exercise: Exercise? = null

    fun setExercise(exercise: Exercise): TelisLingoScorerBuilder = apply { this.exercise = exercise }

    override fun build(): LingoScorer {
        val e = checkNotNull(exercise) { "setExercise was not called" }
        return LingoScorer(e.modelPath, null, e.exerciseId)
    }
}
