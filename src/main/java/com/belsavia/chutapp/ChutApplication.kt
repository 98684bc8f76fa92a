/*
 * Runs one-time setup for the whole process when the app starts. It saves the application context
 * in a companion field, then sets up Firebase, the default Realm configuration, Places and the
 * WebView cache interceptor, and registers a listener on the process lifecycle. Each start also
 * clears all posted notifications and uses a synchronous commit to reset "is_user_info_updated" to
 * false. The companion fields are static and shared across the app.
 */
package com.belsavia.chutapp

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.belsavia.chutapp.misc.ChutLifecycleListener
import com.belsavia.chutapp.misc.chutSharedPrefs
import com.belsavia.chutapp.misc.webview.interceptor.WebViewCacheInterceptorInstance
import com.google.android.libraries.places.api.Places
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.realm.Realm
import io.realm.RealmConfiguration

class ChutApplication : Application(), LifecycleObserver {
    //cached activity name
    companion object {
        var whatActivity : String? = null
        /**
         * This is lateinit, so reading it before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var applicationContext: Context
    }
    private val lifecycleListener: ChutLifecycleListener by lazy{ ChutLifecycleListener() }

    override fun onCreate() {
        super.onCreate()

        ChutApplication.applicationContext = getApplicationContext()
        // FirebaseApp must be initialized before FirebaseMessaging.getInstance() is called below.
        FirebaseApp.initializeApp(this)
        //realm db
        initRealm(ChutApplication.applicationContext)
        //auto fetch firebase token
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        //initializing places API
        Places.initialize(getApplicationContext(), getString(R.string.google_maps_key))

        //observe the process lifecycle
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleListener)

        //clean notification on restart
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

        //reset isuserinfoupdated key
        chutSharedPrefs(this)
            .edit()
            .putBoolean("is_user_info_updated", false)
            .commit()
        //support for webview cache
        WebViewCacheInterceptorInstance.init(getApplicationContext())
    }

    private fun initRealm(context: Context) {
        Realm.init(context)
        // With deleteRealmIfMigrationNeeded, a stored schema that no longer matches the models
        // deletes the file instead of migrating it, so the cached data is lost.
        val realmConfig = RealmConfiguration.Builder()
            .schemaVersion(1)
            .name("mainrealm.realm")
            .deleteRealmIfMigrationNeeded()
            .build()
        Realm.setDefaultConfiguration(realmConfig)
    }
}
