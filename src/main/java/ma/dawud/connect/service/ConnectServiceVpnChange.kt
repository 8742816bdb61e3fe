package ma.dawud.connect.service

/** Another VPN came up (`true`) or went away. */
internal fun onCreateVpn(service: ConnectService, on: Boolean) = service.onVpn(on)
