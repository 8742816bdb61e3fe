package ma.dawud.connect.service

/** Another VPN came up (`true`) or went away. */
internal fun onVpnChanged(service: ConnectService, on: Boolean) = service.onVpn(on)
