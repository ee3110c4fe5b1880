// Stand-in for RxDogTag (not served here), which only adds the subscribing line to Rx error
// stack traces: installing it changes nothing else, so this one does nothing.
package com.uber.rxdogtag

object RxDogTag {
    @JvmStatic
    fun install() = Unit
}
