package br.blog.lminformatica.btccontrol

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.io.File
import org.json.JSONObject

/** Vigia: tarefa periódica que baixa cada endereço vigiado e avisa quando o conteúdo muda. */
class Watcher : JobService() {

    override fun onStartJob(params: JobParameters?): Boolean {
        Thread {
            try { check(this) } catch (_: Exception) {}
            jobFinished(params, false)
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters?) = true

    companion object {
        private const val CHANNEL = "vigia"
        private const val JOB_ID = 7001

        private fun file(ctx: Context) = File(ctx.filesDir, "watch.bin")

        fun notify(ctx: Context, text: String) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT))
            val tap = PendingIntent.getActivity(ctx, 0, Intent(ctx, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE)
            nm.notify(text.hashCode(), Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(text).setContentIntent(tap).setAutoCancel(true).build())
        }

        /** cfg = {on, every (minutos), items: [{url, label}]} */
        fun set(ctx: Context, cfg: JSONObject) {
            Vault.write(file(ctx), cfg.toString().toByteArray(Charsets.UTF_8))
            val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            if (!cfg.optBoolean("on")) { js.cancel(JOB_ID); return }
            js.schedule(JobInfo.Builder(JOB_ID, ComponentName(ctx, Watcher::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(maxOf(15, cfg.optInt("every", 15)) * 60_000L).build())
        }

        /** Uma rodada: SHA-256 de cada corpo comparado ao da rodada anterior; item novo só é registrado. */
        private fun check(ctx: Context) {
            val cfg = JSONObject(String(Vault.read(file(ctx)) ?: return, Charsets.UTF_8))
            val items = cfg.optJSONArray("items") ?: return
            val seen = cfg.optJSONObject("seen") ?: JSONObject()
            for (i in 0 until items.length()) {
                val it = items.getJSONObject(i)
                val url = it.getString("url")
                val h = try {
                    Hash.hex(Hash.sha256(Net.get(url, 15000, "*/*").getString("body").toByteArray(Charsets.UTF_8)))
                } catch (_: Exception) { continue }
                val old = seen.optString(url)
                if (old.isNotEmpty() && old != h) notify(ctx, "${it.optString("label", url)}: houve movimento")
                seen.put(url, h)
            }
            Vault.write(file(ctx), cfg.put("seen", seen).toString().toByteArray(Charsets.UTF_8))
        }
    }
}
