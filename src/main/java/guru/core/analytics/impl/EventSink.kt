/*
 * The upload engine's trigger. onBackpressureLatest lets a slow consumer skip to the newest scene
 * instead of queueing every forceUpload. start emits the scene "start".
 */
package guru.core.analytics.impl

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor

/**
 * The force signal of the upload engine. It holds the latest scene, so a subscriber gets a value
 * at once once start() has run.
 */
object EventSink {
    private val forceProcessor = BehaviorProcessor.create<String>()

    fun getForceFlowable(): Flowable<String> = forceProcessor.onBackpressureLatest()

    fun start() {
        forceProcessor.onNext("start")
    }

    fun forceUpload(scene: String) {
        forceProcessor.onNext(scene)
    }
}
