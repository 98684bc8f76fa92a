// Stand-in for the phone: runs the app in Robolectric for the README's start command. The replacement server
// comes up first; then ChutApplication starts, SplashActivity is launched as the launcher does, and the
// activities the app starts are followed until it rests. It prints where the app lands.
package com.belsavia.chutapp

import com.belsavia.chutapp.ui.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        StubServer.start()
        val landed = Phone.follow(Phone.launch(SplashActivity::class.java).get())
        println("The app landed on ${landed.javaClass.simpleName}")
    }
}
