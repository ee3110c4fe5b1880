package app.tier.shelter2.utils

import com.jakewharton.rxrelay2.BehaviorRelay
import com.jakewharton.rxrelay2.Relay

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.functions.BiFunction

import java.util.concurrent.TimeUnit

fun Relay<Unit>.trigger() {
    // Subscribers only receive it while subscribed; a plain relay does not replay it.
    accept(Unit)
}

fun <T> BehaviorRelay<T>.valueToMaybe(): Maybe<T> {
    // Completes empty when the relay holds no value yet, because fromCallable treats null as
    // empty.
    return Maybe.fromCallable { value }
}

// Retries up to retryCount times, waiting the given delay before each retry; afterwards the error is passed on.
fun Completable.retryWithCountAndDelay(retryCount: Int, delay: Long, timeUnit: TimeUnit): Completable = retryWhen { attempts ->
    attempts
            .zipWith(Flowable.range(0, retryCount + 1), BiFunction { error: Throwable, i: Int -> error to i + 1 })
            .flatMap { (error, attempt) ->
                // attempt counts failures from 1; with retryCount 2, the first two failures wait and
                // resubscribe, and the third is passed on.
                if (attempt > retryCount) {
                    Flowable.error<Long>(error)
                } else {
                    Flowable.timer(delay, timeUnit)
                }
            }
}
