@file:JvmName("AllowListKt")

package ma.dawud.connect.policy

import android.content.Context

/** The allow-list bundled in the app's assets. */
fun AllowList.Companion.fromAssets(ctx: Context): AllowList =
    fromJson(ctx.assets.open("allowlist.json").bufferedReader().use { it.readText() })
