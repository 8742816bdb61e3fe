package ma.dawud.connect.service

import android.net.ConnectivityManager

/** A change in which network we ride: hand it to the service. */
internal fun onNetworkChanged(service: ConnectService, manager: ConnectivityManager) = service.onNetworkChange(manager)
