package ma.dawud.connect.service

import ma.dawud.connect.telemetry.Egress
import ma.dawud.connect.telemetry.EgressProbe

/**
 * Run the standard egress test and return its [Egress].
 */
internal suspend fun probeEgress(): Egress? = EgressProbe(ConnectService.probeHttp).probe()
