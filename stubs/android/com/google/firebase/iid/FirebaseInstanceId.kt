// Stand-in for firebase-iid's FirebaseInstanceId: the real push token comes from Google Play services, which no
// machine here has (getInstanceId fails with MISSING_INSTANCEID_SERVICE). This one makes a token once per install,
// keeps it in private SharedPreferences and hands it out through a completed Task (play-services-tasks).
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseInstanceId private constructor(private val context: Context) {

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(object : InstanceIdResult {
            override val token: String = storedToken()
        })

    // The token of this install, made on first use
    @Synchronized
    private fun storedToken(): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_TOKEN, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_TOKEN, it).commit()
        }
    }

    companion object {
        private const val PREFS_NAME = "firebase_iid_stand_in"
        private const val KEY_TOKEN = "token"

        @Volatile
        private var instance: FirebaseInstanceId? = null

        // Like the real one, needs the default FirebaseApp to be initialised
        @JvmStatic
        fun getInstance(): FirebaseInstanceId =
            instance ?: synchronized(this) {
                instance ?: FirebaseInstanceId(FirebaseApp.getInstance().applicationContext).also { instance = it }
            }
    }
}
