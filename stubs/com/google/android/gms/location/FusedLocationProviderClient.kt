// Stand-in for Google Play services' fused location (play-services-location). The real client needs
// the Google Play services app, which Robolectric's host lacks, so it can never give a fix here.
// This one has just the members that MainActivity calls and does the work through Android's
// LocationManager, returning play-services-tasks' real Task.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The next fix of a provider that is on, GPS first for high accuracy; null when none is on.
     * Cancelling [token] stops the request and cancels the task.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location?> {
        val source = TaskCompletionSource<Location?>(token)
        val enabled = manager.getProviders(true) - LocationManager.PASSIVE_PROVIDER
        val provider = if (priority == Priority.PRIORITY_HIGH_ACCURACY && LocationManager.GPS_PROVIDER in enabled)
            LocationManager.GPS_PROVIDER else enabled.firstOrNull()
        if (provider == null) return Tasks.forResult(null)
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                manager.removeUpdates(this)
                source.trySetResult(location)
            }
        }
        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        token.onCanceledRequested { manager.removeUpdates(listener) }
        return source.task
    }

    /** The newest last known fix across providers, or null. */
    val lastLocation: Task<Location?>
        @SuppressLint("MissingPermission")
        get() = Tasks.forResult(manager.allProviders
            .mapNotNull { manager.getLastKnownLocation(it) }
            .maxByOrNull { it.time })
}
