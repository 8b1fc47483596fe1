/*
 * Application class that stores a static reference to itself and runs the shared app
 * initialization.
 */
package melnovio.tenacity.tas

import android.app.Application

import core.initializeApp

/**
 * Application
 */
class App : Application() {

    companion object {
        var ins: Application? = null
        fun take() = ins!!
    }

    override fun onCreate() {
        super.onCreate()
        ins = this
        initializeApp(this)
    }


}
