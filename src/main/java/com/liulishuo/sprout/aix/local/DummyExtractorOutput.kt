/*
 * Implements ExoPlayer's ExtractorOutput so that extraction output goes nowhere: endTracks and
 * seekMap ignore their calls, and every track request gets a new DummyTrackOutput.
 */
package com.liulishuo.sprout.aix.local

import com.google.android.exoplayer2.extractor.DummyTrackOutput
import com.google.android.exoplayer2.extractor.ExtractorOutput
import com.google.android.exoplayer2.extractor.SeekMap
import com.google.android.exoplayer2.extractor.TrackOutput

class DummyExtractorOutput : ExtractorOutput {
    override fun endTracks() {

    }

    override fun seekMap(seekMap: SeekMap) {

    }

    override fun track(id: Int, type: Int): TrackOutput {
        return DummyTrackOutput()
    }
}
