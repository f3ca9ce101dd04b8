// Stand-in for the maker's speech-scoring library (EngzoLingoScorerBuilder): no registry serves
// it. Written from the app's calls: configures sentence scoring (model file + reference text).
package com.liulishuo.lingoscorer

/**
 * Builds a [LingoScorer] that scores one spoken sentence against its reference text.
 */
class EngzoLingoScorerBuilder : LingoScorerBuilder() {

    /** The model file to score with and the sentence the child is asked to say. */
    class Sentence(val modelPath: String, val text: String)

    private var sentence: Sentence? = null

    fun setSentence(sentence: Sentence): EngzoLingoScorerBuilder = apply { this.sentence = sentence }

    override fun build(): LingoScorer {
        val s = checkNotNull(sentence) { "setSentence was not called" }
        return LingoScorer(s.modelPath, s.text, null)
    }
}
