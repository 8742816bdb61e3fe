/*
 * Picks the Settings steps for a device from its manufacturer name. stepsFor lowercases the name,
 * tests substrings in a fixed order, and calls one builder that returns a fresh list of GuideStep
 * values. Each step has a title, a French menu path and an optional Intent. Vendor steps point
 * explicit component intents at vendor packages, while two shared helpers build the system
 * app-details and battery optimization list intents. Nothing is cached, so every call creates new
 * lists and new Intent objects.
 */
package ma.dawud.connect.ui

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import ma.dawud.connect.BuildConfig

/**
 * Battery guide data: a list of steps, each with a deep-link intent, per vendor.
 */
object BrandGuide {

    /**
     * Builds an explicit Intent with no action, so it only opens if the device has that exact
     * package and class; BatteryGuideActivity falls back to the battery optimization list when it
     * cannot be started.
     */
    private fun component(pkg: String, cls: String): Intent = Intent().setComponent(ComponentName(pkg, cls))

    /** The standard exemption surfaces, reused by several vendor lists. */
    private fun appDetails(): Intent =
        Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${BuildConfig.APPLICATION_ID}"),
        )

    /**
     * Unlike the per-app exemption request, this opens the full system list without package data,
     * so the user must find the app in it themselves.
     */
    private fun batteryList(): Intent =
        Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    /**
     * Public, and also the default branch of stepsFor; both steps carry a non-null intent built
     * from the shared helpers.
     */
    fun generic(): List<GuideStep> = listOf(
        GuideStep(
            title = "Batterie sans restriction",
            menuPath = "Paramètres > Applications > Dawud Connect > Batterie > Non restreinte",
            settingsIntent = appDetails(),
        ),
        GuideStep(
            title = "Ne pas optimiser la batterie",
            menuPath = "Paramètres > Batterie > Optimisation de la batterie > Toutes les applications > Dawud Connect > Ne pas optimiser",
            settingsIntent = batteryList(),
        ),
    )

    /**
     * The second step targets Samsung's device care package directly; the first reuses the
     * standard app-details screen.
     */
    private fun samsung(): List<GuideStep> = listOf(
        GuideStep(
            title = "Batterie sans restriction",
            menuPath = "Paramètres > Applications > Dawud Connect > Batterie > Non restreinte",
            settingsIntent = appDetails(),
        ),
        GuideStep(
            title = "Jamais en veille",
            menuPath = "Paramètres > Batterie > Limites d'utilisation en arrière-plan > Applications jamais en veille > ajouter Dawud Connect",
            settingsIntent = component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
        ),
    )

    private fun xiaomi(): List<GuideStep> = listOf(
        GuideStep(
            title = "Démarrage automatique",
            menuPath = "Sécurité > Autorisations > Démarrage automatique > activer Dawud Connect",
            settingsIntent = component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ),
        GuideStep(
            title = "Économiseur de batterie : aucune restriction",
            menuPath = "Paramètres > Applications > Gérer les applications > Dawud Connect > Économiseur de batterie > Aucune restriction",
            settingsIntent = appDetails(),
        ),
    )

    /**
     * pkg is used both as the target package and as the prefix of the class name, so
     * "com.hihonor.systemmanager" yields
     * "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity".
     */
    private fun huaweiLike(pkg: String): List<GuideStep> = listOf(
        GuideStep(
            title = "Lancement d'applications : gérer manuellement",
            menuPath = "Paramètres > Batterie > Lancement d'applications > Dawud Connect > Gérer manuellement (tout activer)",
            settingsIntent = component(pkg, "$pkg.startupmgr.ui.StartupNormalAppListActivity"),
        ),
        GuideStep(
            title = "Ne pas optimiser la batterie",
            menuPath = "Paramètres > Applications > Dawud Connect > Batterie > Ne pas optimiser",
            settingsIntent = appDetails(),
        ),
    )

    /**
     * Only the second step's menu path varies with menu; the auto-start step and its component are
     * identical for every caller.
     */
    private fun colorOs(menu: String): List<GuideStep> = listOf(
        GuideStep(
            title = "Démarrage automatique",
            menuPath = "Paramètres > Applications > Démarrage automatique > activer Dawud Connect",
            settingsIntent = component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ),
        GuideStep(title = "Activité en arrière-plan", menuPath = menu, settingsIntent = appDetails()),
    )

    /**
     * Unlike the other vendor lists, the battery optimization step comes first here.
     */
    private fun oneplus(): List<GuideStep> = listOf(
        GuideStep(
            title = "Ne pas optimiser la batterie",
            menuPath = "Paramètres > Batterie > Optimisation de la batterie > Dawud Connect > Ne pas optimiser",
            settingsIntent = batteryList(),
        ),
        GuideStep(
            title = "Lancement automatique",
            menuPath = "Paramètres > Applications > Dawud Connect > Utilisation de la batterie > Autoriser l'activité en arrière-plan",
            settingsIntent = component("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
        ),
    )

    private fun transsion(): List<GuideStep> = listOf(
        GuideStep(
            title = "Démarrage automatique (Phone Master)",
            menuPath = "Phone Master > Gestion du démarrage automatique > activer Dawud Connect",
            settingsIntent = component("com.transsion.phonemaster", "com.cyin.himgr.autostart.AutoStartActivity"),
        ),
        GuideStep(
            title = "Batterie sans restriction",
            menuPath = "Paramètres > Applications > Dawud Connect > Batterie > Aucune restriction",
            settingsIntent = appDetails(),
        ),
    )

    /** First match by manufacturer; default to the generic steps. */
    fun stepsFor(manufacturer: String): List<GuideStep> {
        // lowercase() in Kotlin is locale-independent, so "XIAOMI" and "Xiaomi" both become
        // "xiaomi" regardless of the device language.
        val m = manufacturer.lowercase()
        // The first matching branch wins and later ones are not tested. For example, "HONOR" fails
        // the samsung, xiaomi and huawei checks, then matches "honor" and gets the hihonor
        // package. An empty or unknown name matches nothing and falls to generic().
        return when {
            m.hasAny("samsung") -> samsung()
            // Substring matching means any manufacturer string containing "redmi" or "poco" also
            // gets the Xiaomi steps.
            m.hasAny("xiaomi", "redmi", "poco") -> xiaomi()
            m.hasAny("huawei") -> huaweiLike("com.huawei.systemmanager")
            m.hasAny("honor") -> huaweiLike("com.hihonor.systemmanager")
            m.hasAny("oppo") -> colorOs("Paramètres > Batterie > Plus de paramètres > Optimiser l'utilisation de la batterie > Dawud Connect > Ne pas optimiser")
            m.hasAny("realme") -> colorOs("Paramètres > Batterie > Dawud Connect > Autoriser l'activité en arrière-plan")
            m.hasAny("oneplus") -> oneplus()
            m.hasAny("tecno", "infinix", "itel") -> transsion()
            else -> generic()
        }
    }

    /**
     * contains() here is case-sensitive, so it relies on the receiver already being lowercased and
     * on every needle being written in lowercase.
     */
    private fun String.hasAny(vararg needles: String) = needles.any { contains(it) }
}
