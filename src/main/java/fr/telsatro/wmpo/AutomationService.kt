package fr.telsatro.wmpo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Foreground service qui garde l'application en vie pendant la boucle de la page et affiche son
 * état. La boucle elle-même vit dans la page de MainActivity.
 */
class AutomationService : Service() {

    companion object {
        const val CHANNEL_LOOP = "loop"
        const val CHANNEL_UPDATES = "updates"

        private const val NOTIFICATION_ID = 1
        private const val EXTRA_STATUS = "status"

        fun ensureChannels(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
                NotificationChannel(CHANNEL_LOOP, "Automatisme", NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHANNEL_UPDATES, "Mises à jour", NotificationManager.IMPORTANCE_DEFAULT)))
        }

        fun start(context: Context, text: String) {
            context.startForegroundService(
                Intent(context, AutomationService::class.java).putExtra(EXTRA_STATUS, text))
        }

        fun updateStatus(context: Context, text: String) {
            context.getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification(context, text))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AutomationService::class.java))
        }

        private fun notification(context: Context, text: String): Notification {
            fun open(action: String?, code: Int) = PendingIntent.getActivity(context, code,
                Intent(context, MainActivity::class.java).setAction(action), PendingIntent.FLAG_IMMUTABLE)
            return Notification.Builder(context, CHANNEL_LOOP)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(open(null, 0))
                .addAction(Notification.Action.Builder(null, "Arrêter", open(MainActivity.ACTION_STOP_LOOP, 1)).build())
                .build()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification(this, intent?.getStringExtra(EXTRA_STATUS).orEmpty()))
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
