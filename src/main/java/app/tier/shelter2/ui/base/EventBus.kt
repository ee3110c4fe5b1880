package app.tier.shelter2.ui.base

import app.tier.shelter2.ui.main.MainActivity
import com.jakewharton.rxrelay2.PublishRelay

/**
 * Event bus. Components post events to this bus. These events are handled by the interested subscribers.
 */
object EventBus {
        /**
         * A relay never terminates, and subscribers receive only events posted after they
         * subscribe.
         */
        val mainActivityEvents: PublishRelay<MainActivity.Events> = PublishRelay.create<MainActivity.Events>()
}
