package ma.dawud.connect.enrol

/**
 * Write path for enrolled device records.
 */
interface DeviceRecords {
    fun save(r: EnrolResult.Ok)
}
