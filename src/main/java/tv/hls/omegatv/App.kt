/*
 * Stores the Application at creation so appContext() can return the application context anywhere
 * after onCreate.
 */
package tv.hls.omegatv

import android.app.Application
import android.content.Context

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: App

        fun appContext(): Context = instance.applicationContext
    }
}
