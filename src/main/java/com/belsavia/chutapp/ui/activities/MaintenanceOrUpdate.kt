package com.belsavia.chutapp.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.belsavia.chutapp.BuildConfig
import com.belsavia.chutapp.R
import com.belsavia.chutapp.misc.ActivityLifecycleListener

class MaintenanceOrUpdate : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key. True selects update mode; a missing extra means maintenance mode.
         */
        const val isUpdateMode = "updatemodeboolean"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maintenance_or_update)
        lifecycle.addObserver(ActivityLifecycleListener("mainorup"))
        if (!intent.getBooleanExtra(isUpdateMode, false)) {
            findViewById<CardView>(R.id.cvMaintOrUpClickToGo).setOnClickListener {
                val openOnline =
                    Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.url_online_shop)))
                // The browser starts in its own task, so it stays open after this task is removed
                // below.
                openOnline.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(openOnline)
                finishAndRemoveTask()
            }
        } else {
            findViewById<ImageView>(R.id.ivMaintOrUpForButton)
                .setImageDrawable(getDrawable(R.drawable.update_button_image))

            findViewById<ImageView>(R.id.ivMaintOrUpBackground)
                .setImageDrawable(getDrawable(R.drawable.update_back_drop))

            findViewById<TextView>(R.id.tvMaintOrUpExplination).text =
                getText(R.string.update_explanation)
            findViewById<CardView>(R.id.cvMaintOrUpClickToGo).setOnClickListener {
                // The market URI is tried first. If no store app handles it,
                // ActivityNotFoundException falls back to the web store page.
                try {
                    val openPlayFromGooglePlayStore =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=${BuildConfig.APPLICATION_ID}")
                        )
                    openPlayFromGooglePlayStore.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(openPlayFromGooglePlayStore)
                } catch (e: ActivityNotFoundException) {
                    val openPlayFromWeb = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=${BuildConfig.APPLICATION_ID}")
                    )
                    openPlayFromWeb.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(openPlayFromWeb)
                } finally {
                    // This runs in either case, even if the fallback start also throws.
                    finishAndRemoveTask()
                }
            }
        }
    }
}
