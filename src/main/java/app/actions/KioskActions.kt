/*
 * Keeps the launcher's persisted kiosk state and carries out its actions. The companion holds one
 * SharedPreferences store that nearly every method reads or writes, together with a cached Config,
 * and exposes configuration updates, maintenance windows, PIN hashing, remote command dispatch,
 * guest-data reset, HTTP helpers and view-styling factories. initPrefs must run before anything
 * touches prefs, because prefs is lateinit and any earlier access throws. Config changes go
 * through applyConfig, which replaces the cache, saves the JSON, reapplies policy and the volume
 * cap, and then refreshes the UI. Instance methods time foreground-app usage into a pending JSON
 * list and check PINs against a salted SHA-256 hash with escalating lockout.
 */
package app.actions

import android.accessibilityservice.AccessibilityService
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.media.AudioManager
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.valsavo.launcher.GuardService
import com.valsavo.launcher.LauncherActivity
import com.valsavo.launcher.SetupActivity

import app.errors.AppException
import app.util.AppUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Calendar
import java.util.Locale

import kotlin.math.ceil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Instances hold no fields of their own, because every field lives in the companion. The named
 * instances below therefore share the same prefs, config cache and usage fields. Only the monitor
 * used by their synchronized methods differs between them.
 */
class KioskActions {

    companion object {

        /**
         * Reading this before initPrefs has run throws UninitializedPropertyAccessException, so
         * initPrefs must be called before any other method here.
         */
        lateinit var prefs: SharedPreferences

        @JvmStatic
        fun initPrefs(ctx: Context) {
            // The guard makes repeated calls harmless. The application context is used, so the
            // store never holds on to the caller's own context.
            if (!::prefs.isInitialized) {
                prefs = ctx.applicationContext.getSharedPreferences("valsavo", Context.MODE_PRIVATE)
            }
        }

        /**
         * These instances are interchangeable in what they read and write. Callers pick one by
         * role, and it becomes the lock object for that instance's synchronized methods.
         */
        @JvmField
        val guardInstance = KioskActions()

        @JvmField
        val configInstance = KioskActions()

        /**
         * State set shared by every StateListDrawable and ColorStateList built here to mark the
         * focused look.
         */
        @JvmField
        val focusedState = intArrayOf(android.R.attr.state_focused)

        /**
         * An empty state set matches every view state. It must always be added after focusedState,
         * because the first matching entry wins; otherwise focus would never show.
         */
        @JvmField
        val idleState = intArrayOf()

        /**
         * Volatile, so a config written by applyConfig on one thread is seen by getConfig on
         * another. When this is null, the next getConfig rebuilds it from prefs.
         */
        @Volatile
        @JvmField
        var cachedConfig: Config? = null

        /**
         * Package currently being timed for usage. It is null while nothing is being timed.
         */
        @JvmField
        var usagePackage: String? = null

        /**
         * Wall-clock start of the session for usagePackage, in milliseconds. It is only meaningful
         * while usagePackage is non-null.
         */
        @JvmField
        var usageStartMillis: Long = 0L

        @JvmField
        val claimInstance = KioskActions()

        @JvmField
        val volumeInstance = KioskActions()

        /**
         * Fill colour used by the styling factories. It is read when each drawable is built, so
         * views created earlier keep the colour that was current at that time.
         */
        @JvmField
        var accentColor = -875199

        /**
         * Undoes device-owner lockdown. Maintenance and lock task end first, then each
         * DevicePolicyManager call runs in its own try block, so one failure does not skip the
         * rest. Giving up device ownership comes last, because every earlier call needs the admin
         * rights it removes.
         */
        @JvmStatic
        fun releaseOwnership(ctx: Context) {
            // commit writes synchronously, so the cleared window is on disk before the lock-task
            // stop is queued.
            prefs.edit().putLong("maintenance_until", 0L).commit()
            UiDispatcher.runOnMain(ActivityAction.STOP_LOCK_TASK)

            if (KioskPolicy.isDeviceOwner(ctx)) {
                val dpm = KioskPolicy.getDevicePolicyManager(ctx)
                val admin = KioskPolicy.getAdminComponent(ctx)

                try {
                    dpm.clearPackagePersistentPreferredActivities(admin, ctx.packageName)
                } catch (e: Exception) {
                    Log.w("ValsaVo.Kiosk", "Failed: clear home", e)
                }

                // Lifts every restriction named in KioskPolicy.userRestrictions one by one,
                // logging each failure and continuing with the next.
                for (r in KioskPolicy.userRestrictions) {
                    try {
                        dpm.clearUserRestriction(admin, r)
                    } catch (e: Exception) {
                        Log.w("ValsaVo.Kiosk", "Failed: $r", e)
                    }
                }

                // Makes each package in KioskPolicy.hiddenApps visible again.
                for (pkg in KioskPolicy.hiddenApps) {
                    try {
                        dpm.setApplicationHidden(admin, pkg, false)
                    } catch (e: Exception) {
                        Log.w("ValsaVo.Kiosk", "Failed: unhide $pkg", e)
                    }
                }

                try {
                    // An empty allow-list removes every package from lock-task mode.
                    dpm.setLockTaskPackages(admin, emptyArray())
                } catch (e: Exception) {
                    Log.w("ValsaVo.Kiosk", "Failed: lock task", e)
                }

                try {
                    dpm.clearDeviceOwnerApp(ctx.packageName)
                } catch (e: Exception) {
                    Log.w("ValsaVo.Kiosk", "Failed: owner", e)
                }
            }

            // Runs even when the app is not device owner, so the maintenance reset above still
            // shows in the UI.
            UiDispatcher.refreshAll()
        }

        @JvmStatic
        fun getMode(): String =
            getPref("mode", "unset")

        @JvmStatic
        fun isMaintenanceActive(): Boolean =
            maintenanceUntil() > System.currentTimeMillis()

        @JvmStatic
        fun maintenanceUntil(): Long =
            prefs.getLong("maintenance_until", 0L)

        /**
         * Clears the guest's traces. It keeps only sign-out packages that are installed, stamps
         * the reset time, clears guestName through applyConfig and brings the launcher forward.
         * Each remaining app's data is then cleared by one of three routes. reporter may be null,
         * and every message it gets goes through the per-app SignOutReporter records once those
         * finish.
         */
        @JvmStatic
        fun resetGuestData(ctx: Context, reporter: ((String) -> Unit)?) {
            val cfg = configInstance.getConfig()
            // getApplicationInfo throws for a package that is not installed, so such entries drop
            // out here and are never attempted.
            val targets = cfg.signOutApps.filter {
                try {
                    ctx.packageManager.getApplicationInfo(it, 0)
                    true
                } catch (_: Exception) {
                    false
                }
            }
            val now = System.currentTimeMillis()

            prefs.edit()
                .putLong("last_guest_reset", now)
                .apply()
            // Runs before the empty check, so the guest name is cleared even when there is nothing
            // to sign out of.
            applyConfig(ctx, Config.copy(cfg, "", null, null, false, false, null, false, 0, null, 0x20.inv()))
            bringLauncherHome(ctx)

            // Example: a list of only uninstalled packages also ends up here, and the reporter
            // gets the "No apps" message.
            if (targets.isEmpty()) {
                reporter?.invoke("No apps are set to be signed out.")
                return
            }

            // Shared by every per-app reporter so the outcome is reported once all apps finished.
            val results = mutableListOf<String>()

            // Route choice: the launcher's own package is never cleared and counts as a failure. A
            // device owner clears data asynchronously, with the listener on the main executor.
            // Otherwise the work is posted to the running GuardService handler, or it fails when
            // no service exists.
            for (pkg in targets) {
                // Each target gets its own record callback. All of them share results and the full
                // target list, which is how completion of the whole batch is detected.
                val record = SignOutReporter(results, ctx, pkg, targets, reporter)
                when {
                    pkg == ctx.packageName -> record(false)
                    KioskPolicy.isDeviceOwner(ctx) -> {
                        try {
                            val dpm = KioskPolicy.getDevicePolicyManager(ctx)
                            dpm.clearApplicationUserData(
                                KioskPolicy.getAdminComponent(ctx),
                                pkg,
                                ctx.mainExecutor,
                                UserDataClearedListener(record)
                            )
                        } catch (
                            e: Exception
                        ) {
                            Log.w("ValsaVo.Kiosk", "clear $pkg", e)
                            // A synchronous failure is recorded at once, so the batch can still
                            // complete.
                            record(false)
                        }
                    }

                    else -> {
                        val service = GuardService.instance
                        if (service != null) {
                            service.handler.post(
                                BackgroundTask(
                                    service,
                                    ClearDataAction(service, pkg, record),
                                    1
                                )
                            )
                        } else {
                            record(false)
                        }
                    }
                }
            }
        }

        /**
         * Restyles an AlertDialog that is already showing. Before show() the buttons are not there
         * yet, and getButton returns null, so the button loop does nothing.
         */
        @JvmStatic
        fun styleDialog(dialog: AlertDialog) {
            val ctx = dialog.context

            // Rounded window background with a 1dp border.
            dialog.window?.setBackgroundDrawable(
                makeRoundedDrawable(
                    -233431254,
                    22,
                    ctx,
                    587202559,
                    1
                )
            )

            dialog.findViewById<TextView>(android.R.id.message)?.apply {
                textSize = 19f
                setTextColor(-218103809)
                setLineSpacing(0f, 1.2f)
            }

            @SuppressLint("DiscouragedApi")
            val titleId = ctx.resources.getIdentifier("alertTitle", "id", "android")

            if (titleId != 0) {
                dialog.findViewById<TextView>(titleId)?.apply {
                    textSize = 24f
                    setTypeface(
                        Typeface.create(
                            Typeface.DEFAULT,
                            Typeface.BOLD
                        )
                    )
                    setTextColor(Color.WHITE)
                }
            }

            // Each of the three standard buttons is styled on its own. The positive one gets the
            // accent fill and the others a translucent outlined fill.
            for (which in listOf(
                DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL
            )) {
                val button = dialog.getButton(which)
                // Hidden buttons and buttons with no label are left untouched.
                if (button == null ||
                    button.visibility != View.VISIBLE ||
                    button.text.isNullOrEmpty()
                ) continue

                val isPrimary = which == DialogInterface.BUTTON_POSITIVE
                val corner = 24

                button.apply {
                    isAllCaps = false
                    textSize = 17f
                    setTypeface(
                        Typeface.create(
                            Typeface.DEFAULT,
                            Typeface.BOLD
                        )
                    )
                    stateListAnimator = null
                    minWidth = dpToPx(ctx, 120)
                    setPadding(
                        dpToPx(ctx, 24),
                        dpToPx(ctx, 8),
                        dpToPx(ctx, 24),
                        dpToPx(ctx, 8)
                    )
                    // The focused entry is added first, so it takes precedence over the catch-all
                    // idle state.
                    background = StateListDrawable().apply {
                        addState(
                            focusedState,
                            makeRoundedDrawable(-1, corner, ctx, 0, 0)
                        )
                        addState(
                            idleState,
                            if (isPrimary) {
                                makeRoundedDrawable(accentColor, corner, ctx, 0, 0)
                            } else {
                                makeRoundedDrawable(
                                    536870911,
                                    corner,
                                    ctx,
                                    1090519039,
                                    1
                                )
                            }
                        )
                    }

                    // Focused text always uses the dark colour against the focused fill. When
                    // idle, only the primary button keeps dark text on its accent fill.
                    setTextColor(
                        ColorStateList(
                            arrayOf(
                                focusedState, idleState
                            ),
                            intArrayOf(
                                -15460322,
                                if (isPrimary) -15460322 else -1
                            )
                        )
                    )

                    (layoutParams as? LinearLayout.LayoutParams)?.apply {
                        // Applies only when the parent uses LinearLayout params. Assigning the
                        // params back makes the view take up the new margin and height.
                        marginStart = dpToPx(ctx, 10)
                        height = dpToPx(ctx, 48)
                        layoutParams = this
                    }
                    setOnFocusChangeListener(FocusScaleListener(1.05f))
                }
            }

            dialog.listView?.apply {
                val listCtx = context
                // Keeps the accent's RGB and replaces its alpha with 0x40. For example, 0xFF112233
                // becomes 0x40112233. The outline uses the full accent at 3dp.
                selector = makeRoundedDrawable(
                    accentColor and 0xFFFFFF or 0x40000000,
                    12,
                    listCtx,
                    accentColor,
                    3
                )
                setDrawSelectorOnTop(false)
                divider = null
                setPadding(dpToPx(listCtx, 12), 0, dpToPx(listCtx, 12), 0)
            }
            // Posting to the decor view runs the focus helper on a later main-loop pass, after the
            // restyled views have been laid out.
            dialog.window?.decorView?.post(FocusHelper(3, dialog))
        }

        /**
         * mutate gets the current config, cached or freshly loaded, and whatever it returns is
         * applied in full.
         */
        @JvmStatic
        fun updateConfig(ctx: Context, mutate: (Config) -> Config) {
            applyConfig(ctx, mutate(configInstance.getConfig()))
        }

        @JvmStatic
        fun applyConfig(ctx: Context, cfg: Config) {
            // Read before the cache is replaced; after the next line getConfig would return the
            // new value and the comparison would always see the same locked flag.
            val wasLocked: Boolean = configInstance.getConfig().locked
            cachedConfig = cfg
            // commit, not apply, so the saved JSON matches the cache before policy and volume are
            // reapplied.
            prefs.edit().putString("config", cfg.toJson().toString()).commit()
            KioskPolicy.instance.applyPolicy(ctx)
            volumeInstance.applyVolumeLimit(ctx)
            // The launcher is brought forward only on the transition from unlocked to locked, not
            // on every save of a locked config.
            if (cfg.locked && !wasLocked) bringLauncherHome(ctx)
            UiDispatcher.refreshAll()
        }

        /**
         * Eight random bytes become a 16-character lowercase hex salt. The stored hash is SHA-256
         * of salt followed by pin, which verifyPin recomputes the same way.
         */
        @JvmStatic
        fun setPin(pin: String) {
            val saltBytes = ByteArray(8)
            SecureRandom().nextBytes(saltBytes)
            // Formatting a negative Byte with %02x yields its unsigned two-digit form, for example
            // -1 gives "ff", so every byte gives exactly two characters.
            val salt = saltBytes.joinToString("") { "%02x".format(it) }
            storePin(salt, digestHex(salt + pin))
        }

        /**
         * The hash is lowercased so it matches digestHex output in verifyPin, even when the given
         * hash is upper-case hex.
         */
        @JvmStatic
        fun storePin(salt: String, hash: String) {
            prefs.edit()
                .putString("pin_salt", salt)
                .putString("pin_hash", hash.lowercase(Locale.ROOT))
                .commit()
        }

        @JvmStatic
        fun saveConfigHash(h: String?) {
            prefs.edit().putString("config_version_hash", h).commit()
        }

        @JvmStatic
        fun saveUpdateResult(s: String) {
            savePref("last_update_result", s)
        }

        /**
         * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context. REORDER_TO_FRONT
         * brings an existing launcher instance forward instead of stacking a new one. Failures are
         * only logged.
         */
        @JvmStatic
        fun bringLauncherHome(ctx: Context) {
            try {
                ctx.startActivity(
                    Intent(ctx, LauncherActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                )
            } catch (e: Exception) {
                Log.w("ValsaVo.Actions", "bringHome", e)
            }
        }

        /**
         * Each object is stored as a JSON string inside a JSON array of strings. getPendingAcks
         * reverses this and drops entries that no longer parse.
         */
        @JvmStatic
        fun savePendingAcks(acks: ArrayList<JSONObject>) {
            prefs.edit()
                .putString(
                    "pending_ack_objects",
                    JSONArray(acks.map { it.toString() }).toString()
                )
                .commit()
        }

        /**
         * Carries out one remote command and returns its outcome. The result is null for an
         * unknown cmdType, so callers can tell an unsupported command apart from a failed one. cmd
         * may be null, and every option then falls back to its default.
         */
        @JvmStatic
        fun handleCommand(ctx: Context, cmdType: String, cmd: JSONObject?): CommandResult? {
            val dpm = KioskPolicy.instance
            val deviceOwner = KioskPolicy.isDeviceOwner(ctx)
            // Clearing app data and rebooting need either device ownership or the running guard
            // service, so both checks use this flag.
            val lockDown =
                deviceOwner || AppUtils.isGuardServiceRunning()
            val cmdMaster = configInstance

            return when (cmdType) {

                "lock" -> {
                    applyConfig(
                        ctx,
                        Config.copy(cmdMaster.getConfig(), null, null, null, true, false, null, false, 0, null, 0x80000.inv())
                    )
                    CommandResult("Done", true)
                }

                "unlock" -> {
                    applyConfig(
                        ctx,
                        Config.copy(cmdMaster.getConfig(), null, null, null, false, false, null, false, 0, null, 0x80000.inv())
                    )
                    CommandResult("Done", true)
                }

                "reset_guest_data" -> {
                    // The reply depends only on lockDown, not on real per-app outcomes. The reset
                    // passes no reporter, and the clears may still be running. The count is the
                    // whole signOutApps list, including uninstalled packages that the reset
                    // skipped.
                    resetGuestData(ctx, null)
                    if (lockDown) {
                        CommandResult(
                            "Signing out of ${cmdMaster.getConfig().signOutApps.size} app(s)",
                            true
                        )
                    } else {
                        CommandResult(
                            "Guest name cleared; app sign-out needs device owner or the lock-down service",
                            false
                        )
                    }
                }

                "show_message" -> {
                    // A missing cmd or text field gives an empty string after trimming, and the
                    // command is rejected.
                    val text = (cmd?.optString("text") ?: "").trim()

                    if (text.isEmpty()) {
                        CommandResult("Empty message", false)
                    } else {
                        // Defaults to 15 minutes and is clamped to 1 to 1440. Example: 0 becomes
                        // 1, and 5000 becomes 1440.
                        val minutes =
                            (if (cmd != null) cmd.optInt("minutes", 15) else 15).coerceIn(1, 1440)
                        prefs.edit().putString("message", text).apply()
                        prefs.edit().putLong(
                            "message_until",
                            System.currentTimeMillis() + minutes * 60_000L
                        ).apply()

                        // An overlay or toast is shown only off the home screen or while busy. On
                        // the home screen with busy false, only the stored message and the refresh
                        // below take effect.
                        run overlay@{
                            if (UiDispatcher.currentScreen != "home" || UiDispatcher.busy) {

                                val service = GuardService.instance

                                if (service != null) {
                                    try {

                                        val wm =
                                            service.getSystemService(WindowManager::class.java)!!

                                        // Removes the previous overlay first so only one is on
                                        // screen. Errors are ignored, for instance when that view
                                        // is already gone.
                                        service.overlayView?.let {
                                            try {
                                                wm.removeView(
                                                    it
                                                )
                                            } catch (_: Throwable) {
                                            }
                                        }
                                        // Falls back to the built-in accent when the configured
                                        // string does not parse.
                                        val accent = AppUtils.parseColorOr(
                                            cmdMaster.getConfig().accentColor,
                                            -875199
                                        )

                                        val box = LinearLayout(service)

                                        box.setOrientation(LinearLayout.VERTICAL)

                                        box.background = makeRoundedDrawable(
                                            -300871407,
                                            16,
                                            service,
                                            0,
                                            0
                                        )
                                        val pad = dpToPx(service, 24)
                                        // Vertical padding is two thirds of the horizontal
                                        // padding, using integer division on pixels. Example: at a
                                        // density where 24dp is 36px, the top and bottom padding
                                        // come to 24px.
                                        box.setPadding(pad, pad * 2 / 3, pad, pad * 2 / 3)
                                        box.addView(createLabel(service, "Message from your host", 16f, accent, true))
                                        box.addView(
                                            createLabel(
                                                service,
                                                text,
                                                24f,
                                                -1,
                                                true
                                            )
                                        )
                                        // An accessibility overlay window must be added through
                                        // the accessibility service's own WindowManager, which is
                                        // why service, not ctx, is used. The not-focusable and
                                        // not-touchable flags let key and touch input pass through
                                        // to the app underneath.
                                        val lp = WindowManager.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            ViewGroup.LayoutParams.WRAP_CONTENT,
                                            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                            PixelFormat.TRANSLUCENT
                                        )
                                        lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                                        lp.y = dpToPx(service, 40)
                                        wm.addView(box, lp)
                                        service.overlayView = box

                                        // OverlayRemover is posted to run on the service handler
                                        // after 20 seconds.
                                        service.handler.postDelayed(
                                            OverlayRemover(
                                                service,
                                                box,
                                                wm
                                            ), 20_000L
                                        )
                                        // Leaving the labelled block skips the toast fallback
                                        // below once the overlay is up.
                                        return@overlay
                                    } catch (e: Exception) {
                                        Log.w("ValsaVo.Guard", "overlay", e)
                                    }
                                }
                                // Reached when no guard service exists or adding the overlay
                                // threw.
                                Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
                            }
                        }
                        // The screen is woken only while busy, whether or not an overlay was
                        // shown.
                        if (UiDispatcher.busy) AppUtils.wakeScreen(ctx)
                        UiDispatcher.refreshAll()
                        CommandResult("Shown", true)
                    }
                }

                "screen_on" -> AppUtils.wakeScreen(ctx)

                "screen_off" -> {
                    // A device owner locks through DevicePolicyManager. Otherwise the
                    // accessibility global lock-screen action is used, and with no running service
                    // the result is false.
                    val ok = if (KioskPolicy.isDeviceOwner(ctx)) {
                        try {
                            KioskPolicy.getDevicePolicyManager(ctx).lockNow()
                            true
                        } catch (e: Exception) {
                            Log.w("ValsaVo.Kiosk", "lockNow", e)
                            false
                        }
                    } else {
                        GuardService.instance?.performGlobalAction(
                            AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN
                        ) ?: false
                    }
                    if (ok) CommandResult("Turning off", true) else CommandResult(
                        "This TV can't be turned off by ValsaVo",
                        false
                    )
                }

                "reboot" -> {
                    // Without device ownership or the guard service the command is refused and
                    // nothing is posted.
                    if (!lockDown) {
                        CommandResult(
                            "Rebooting needs device owner or the lock-down service",
                            false
                        )
                    } else {
                        // The posted work runs 1.5 seconds later on the main handler, so this
                        // "Done" result is returned before it runs.
                        UiDispatcher.mainHandler.postDelayed(
                            FocusHelper(
                                1,
                                SyncCallback(
                                    ctx,
                                    2
                                )
                            ),
                            1500L
                        )
                        CommandResult("Done", true)
                    }
                }

                "maintenance_30" -> {
                    // The minutes come from cmd, defaulting to 30, and are passed through
                    // unclamped. A value of 0 or below yields a window that has already ended.
                    startMaintenance(
                        ctx,
                        if (cmd != null) cmd.optInt("minutes", 30) else 30
                    )
                    CommandResult("Done", true)
                }

                "end_maintenance" -> {
                    endMaintenance(ctx)
                    CommandResult("Done", true)
                }

                "go_home" -> {
                    bringLauncherHome(ctx)
                    CommandResult("Done", true)
                }

                "restart_launcher" -> {
                    // Policy is reapplied before the launcher is brought forward and the
                    // activities are recreated.
                    dpm.applyPolicy(ctx)
                    bringLauncherHome(ctx)
                    UiDispatcher.runOnMain(ActivityAction.RECREATE_ACTIVITIES)
                    CommandResult("Done", true)
                }

                "release_owner" -> {
                    // Refused unless the app currently is device owner, so releaseOwnership only
                    // runs its DevicePolicyManager steps from here when they can take effect.
                    if (!deviceOwner) {
                        CommandResult("ValsaVo is not the device owner", false)
                    } else {
                        releaseOwnership(ctx)
                        CommandResult("Done", true)
                    }
                }

                else -> null
            }
        }

        @JvmStatic
        fun getPref(key: String, default: String): String =
            prefs.getString(key, default) ?: default

        @JvmStatic
        fun savePref(key: String, value: String) {
            prefs.edit().putString(key, value).apply()
        }

        /** Whether the volume cap applies right now, honouring the optional daily schedule. */
        @JvmStatic
        fun KioskActions.isVolumeLimitActive(cfg: Config): Boolean {
            val now = Calendar.getInstance()
            if (!cfg.volumeLimitEnabled) return false
            if (getMode() == "unset") return false
            if (isMaintenanceActive()) return false
            if (cfg.volumeQuietOnly) {
                val start = AppUtils.parseTimeOfDay(cfg.quietStart) ?: return false
                val end = AppUtils.parseTimeOfDay(cfg.quietEnd) ?: return false
                val minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
                // A start later than the end means the window runs past midnight.
                val inWindow = if (start <= end) {
                    // Example: with start 480 and end 1080, 07:59 (479) is outside and 08:00 is
                    // inside. The end is exclusive, and equal start and end make an empty window.
                    minuteOfDay >= start && minuteOfDay < end
                } else {
                    // Example: with start 1320 and end 420, 23:30 (1410) and 06:00 (360) are
                    // inside, while 08:00 (480) is outside.
                    minuteOfDay >= start || minuteOfDay < end
                }
                if (!inWindow) return false
            }
            return true
        }

        @JvmStatic
        fun createEditText(ctx: Context, hint: String?, value: String = "", pin: Boolean = false): EditText {
            val text = EditText(ctx)
            text.hint = hint
            text.setText(value)
            text.setSingleLine(true)
            text.inputType = if (pin) {
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT
            }
            text.textSize = 18f
            text.setTextColor(Color.WHITE)
            text.setHintTextColor(-1929379841)
            text.gravity = Gravity.CENTER_VERTICAL
            text.minHeight = dpToPx(ctx, 52)
            text.setPadding(dpToPx(ctx, 16), dpToPx(ctx, 10), dpToPx(ctx, 16), dpToPx(ctx, 10))
            val background = StateListDrawable()
            background.addState(focusedState, makeRoundedDrawable(872415231, 12, ctx, accentColor, 3))
            background.addState(idleState, makeRoundedDrawable(452984831, 12, ctx, 1090519039, 1))
            text.background = background
            // The params assume a LinearLayout parent, and the top margin spaces stacked fields.
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.topMargin = dpToPx(ctx, 8)
            text.layoutParams = params
            return text
        }

        @JvmStatic
        fun column(ctx: Context, vararg views: View): LinearLayout {
            val layout = LinearLayout(ctx)
            layout.orientation = LinearLayout.VERTICAL
            val side = dpToPx(ctx, 24)
            layout.setPadding(side, dpToPx(ctx, 8), side, 0)
            for (view in views) {
                layout.addView(view)
            }
            return layout
        }

        /**
         * Sends body as a UTF-8 JSON POST and returns the parsed reply. Any non-2xx status throws
         * AppException, carrying the server's "error" field when the body is JSON, or "HTTP
         * <code>" otherwise. The token is sent as a Bearer header only when it is non-empty.
         */
        @JvmStatic
        @Throws(AppException::class, IOException::class, JSONException::class)
        fun postJson(
            url: String,
            token: String?,
            body: JSONObject,
            readTimeoutMs: Int,
            configure: ((HttpURLConnection) -> Unit)?
        ): JSONObject {
            val conn = URL(url).openConnection() as HttpURLConnection
            // configure runs before the settings below, so any timeout, method or header it sets
            // for the same property is overwritten by them.
            configure?.invoke(conn)
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = readTimeoutMs
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("Accept", "application/json")
                if (!token.isNullOrEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // errorStream can be null for some failures. The text then becomes empty, and the
                // message falls back to "HTTP <code>".
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
                if (code !in 200..299) {
                    val message = try {
                        JSONObject(text).optString("error", "HTTP $code")
                    } catch (_: Exception) {
                        "HTTP $code"
                    }
                    throw AppException(message)
                }
                // An empty 2xx body gives an empty JSONObject. A non-JSON 2xx body throws
                // JSONException.
                return if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                conn.disconnect()
            }
        }

        /** Absolute URLs pass through; relative paths are joined onto the server address. */
        @JvmStatic
        fun resolveUrl(server: String, path: String): String {
            if (path.startsWith("http://") || path.startsWith("https://")) return path
            return if (path.startsWith("/")) {
                server.trimEnd('/') + path
            } else {
                server.trimEnd('/') + "/" + path
            }
        }

        @JvmStatic
        fun makeRoundedDrawable(color: Int, radiusDp: Int, ctx: Context, strokeColor: Int, strokeDp: Int): GradientDrawable {
            val drawable = GradientDrawable()
            drawable.setColor(color)
            drawable.setCornerRadius(dpToPx(ctx, radiusDp).toFloat())
            if (strokeDp > 0) {
                drawable.setStroke(dpToPx(ctx, strokeDp), strokeColor)
            }
            return drawable
        }

        /** Restyles a toggle button; the plain label is taken from its tag when one is set. */
        @JvmStatic
        fun setToggleState(button: Button, checked: Boolean) {
            val ctx = button.context
            val label = (button.tag as? String) ?: button.text.toString()
            button.text = if (checked) "\u2713  $label" else label
            val background = StateListDrawable()
            background.addState(
                focusedState,
                makeRoundedDrawable(if (checked) accentColor else -1, 26, ctx, -1, 3)
            )
            background.addState(
                idleState,
                if (checked) {
                    // Same alpha swap as in styleDialog, with alpha 0x33: the checked idle state
                    // is a faint accent fill with a 2dp accent border.
                    makeRoundedDrawable(accentColor and 0xFFFFFF or 0x33000000, 26, ctx, accentColor, 2)
                } else {
                    makeRoundedDrawable(452984831, 26, ctx, 1090519039, 1)
                }
            )
            button.background = background
            button.setTextColor(
                ColorStateList(
                    arrayOf(focusedState, idleState),
                    intArrayOf(-15460322, if (checked) accentColor else -855638017)
                )
            )
        }

        @JvmStatic
        fun digestHex(s: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }
        }

        @JvmStatic
        fun startMaintenance(ctx: Context, minutes: Int) {
            val until = minutes * 60_000L + System.currentTimeMillis()
            // Committed before the lock-task stop and the policy pass, which read the new window
            // through isMaintenanceActive.
            prefs.edit().putLong("maintenance_until", until).commit()
            UiDispatcher.runOnMain(ActivityAction.STOP_LOCK_TASK)
            KioskPolicy.instance.applyPolicy(ctx)
            bringLauncherHome(ctx)
            UiDispatcher.refreshAll()
        }

        @JvmStatic
        fun createLabel(ctx: Context, value: String, sizeSp: Float, color: Int, bold: Boolean): TextView {
            val view = TextView(ctx)
            view.text = value
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            view.setTextColor(color)
            if (bold) {
                view.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            view.setShadowLayer(4f, 0f, 1f, 1711276032)
            return view
        }

        @JvmStatic
        fun createButton(activity: SetupActivity, label: String, primary: Boolean): Button {
            val button = Button(activity)
            button.text = label
            button.isAllCaps = false
            button.textSize = 17f
            button.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            button.stateListAnimator = null
            button.minHeight = dpToPx(activity, 52)
            button.minWidth = dpToPx(activity, 140)
            button.setPadding(dpToPx(activity, 26), dpToPx(activity, 10), dpToPx(activity, 26), dpToPx(activity, 10))
            val background = StateListDrawable()
            background.addState(focusedState, makeRoundedDrawable(-1, 26, activity, 0, 0))
            background.addState(
                idleState,
                if (primary) {
                    makeRoundedDrawable(accentColor, 26, activity, 0, 0)
                } else {
                    makeRoundedDrawable(654311423, 26, activity, 1090519039, 1)
                }
            )
            button.background = background
            button.setTextColor(
                ColorStateList(
                    arrayOf(focusedState, idleState),
                    intArrayOf(-15460322, if (primary) -15460322 else -1)
                )
            )
            button.setFocusable(true)
            button.setOnFocusChangeListener(FocusScaleListener(1.05f))
            return button
        }

        @JvmStatic
        fun createCard(activity: LauncherActivity, focusColor: Int, focusable: Boolean): LinearLayout {
            val card = LinearLayout(activity)
            card.orientation = LinearLayout.VERTICAL
            val pad = dpToPx(activity, 18)
            card.setPadding(pad, pad, pad, pad)
            card.background = if (focusable) {
                cardBackground(activity, -1945431784, -435482344, focusColor, 16)
            } else {
                makeRoundedDrawable(-1945431784, 16, activity, 0, 0)
            }
            if (focusable) {
                card.setFocusable(true)
                card.isClickable = true
                card.setOnFocusChangeListener(FocusScaleListener(1.04f))
            }
            return card
        }

        @JvmStatic
        @Throws(AppException::class, IOException::class)
        fun downloadBytes(url: String, token: String?): ByteArray {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 30_000
                if (!token.isNullOrEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }
                val code = conn.responseCode
                if (code !in 200..299) {
                    throw AppException("HTTP $code downloading image")
                }
                val out = ByteArrayOutputStream()
                conn.inputStream.use { input ->
                    val buffer = ByteArray(16_384)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        if (out.size() > 8_388_608) {
                            throw AppException("Image too large")
                        }
                    }
                }
                return out.toByteArray()
            } finally {
                conn.disconnect()
            }
        }

        /** Streams the download into [file] and returns the SHA-256 of its content as hex. */
        @JvmStatic
        fun downloadToFile(url: String, token: String?, file: File): String {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 10_000
                conn.readTimeout = 60_000
                if (!token.isNullOrEmpty()) {
                    conn.setRequestProperty("Authorization", "Bearer $token")
                }
                val code = conn.responseCode
                if (code !in 200..299) {
                    throw AppException("HTTP $code downloading update")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                conn.inputStream.use { input ->
                    FileOutputStream(file).use { out ->
                        val buffer = ByteArray(65_536)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            if (total > 104_857_600L) {
                                throw AppException("Update too large")
                            }
                            digest.update(buffer, 0, read)
                            out.write(buffer, 0, read)
                        }
                    }
                }
                // Same lowercase two-character-per-byte hex as digestHex.
                return digest.digest().joinToString("") { "%02x".format(it) }
            } finally {
                conn.disconnect()
            }
        }

        @JvmStatic
        fun dpToPx(ctx: Context, dp: Int): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), ctx.resources.displayMetrics).toInt()

        @JvmStatic
        fun endMaintenance(ctx: Context) {
            prefs.edit().putLong("maintenance_until", 0L).commit()
            KioskPolicy.instance.applyPolicy(ctx)
            bringLauncherHome(ctx)
            UiDispatcher.refreshAll()
        }

        @JvmStatic
        fun cardBackground(
            activity: LauncherActivity,
            normalColor: Int,
            focusedColor: Int,
            focusStrokeColor: Int,
            radiusDp: Int
        ): StateListDrawable {
            val drawable = StateListDrawable()
            drawable.addState(focusedState, makeRoundedDrawable(focusedColor, radiusDp, activity, focusStrokeColor, 4))
            drawable.addState(idleState, makeRoundedDrawable(normalColor, radiusDp, activity, 788529151, 1))
            return drawable
        }
    }

    /**
     * Closes the current usage session and appends it to the pending list. usagePackage is cleared
     * first, so a skipped session still ends. Sessions under 5 seconds, sessions while usage
     * tracking is off, and new sessions while 300 are pending are all dropped.
     */
    fun flushUsage() {
        synchronized(this) {
            val pkg = usagePackage ?: return

            usagePackage = null
            // Integer division drops the fraction. Example: 12_900 ms becomes 12 seconds, and
            // 4_999 ms becomes 4, which is discarded below.
            val secs = ((System.currentTimeMillis() - usageStartMillis) / 1000).toInt()
            if (secs < 5) return
            val cfg = getConfig()
            if (!cfg.usageEnabled) return
            val arr = JSONArray(
                getPref("usage_pending", "[]")
            )
            if (arr.length() >= 300) return
            arr.put(
                JSONObject()
                    .put("package", pkg)
                    .put("start", usageStartMillis)
                    .put("seconds", secs)
            )
            // Committed synchronously, so the pending list is on disk before the lock is released.
            prefs.edit()
                .putString("usage_pending", arr.toString())
                .commit()
        }
    }

    /**
     * The launcher's own package counts as no app. Reporting the package already being timed keeps
     * its original start. Any change closes the current session, and a new one starts only when
     * usage tracking is on and the mode is "dashboard".
     */
    fun setForegroundPackage(pkg: String?, ownPackage: String?) {
        synchronized(this) {
            val newPkg: String? = pkg?.takeIf { it != ownPackage }
            if (newPkg == usagePackage) return
            // Calling flushUsage inside this block is fine because JVM monitors are reentrant on
            // the same instance.
            flushUsage()
            if (newPkg != null && getConfig().usageEnabled && getMode() == "dashboard") {
                usagePackage = newPkg
                usageStartMillis = System.currentTimeMillis()
            }
        }
    }

    fun applyVolumeLimit(ctx: Context) {
        // Only lowers the music stream, never raises it. Example: volumeMax 50 on a device maximum
        // of 15 gives ceil(7.5) = 8, so a level of 10 is set to 8 and a level of 6 is left alone.
        // The coercion keeps at least level 1.
        val cfg = getConfig()
        if (!isVolumeLimitActive(cfg)) return

        try {
            val am = ctx.getSystemService(AudioManager::class.java) ?: return
            val stream = AudioManager.STREAM_MUSIC
            val deviceMax = am.getStreamMaxVolume(stream)
            val maxVol = ceil(cfg.volumeMax * deviceMax / 100.0).toInt()
                .coerceIn(1, deviceMax)

            if (am.getStreamVolume(stream) > maxVol) {
                // Flags 0 change the level without showing the system volume UI.
                am.setStreamVolume(stream, maxVol, 0)
            }
        } catch (e: Exception) {
            Log.w("ValsaVo.Volume", "apply", e)
        }
    }

    /**
     * No stored hash means no PIN is set, and every entry fails. The comparison uses
     * MessageDigest.isEqual on the hex strings, which takes the same time however many leading
     * characters match.
     */
    fun verifyPin(pin: String): Boolean {
        val stored = getPref("pin_hash", "")
        if (stored.isEmpty()) return false

        val computed = digestHex(getPref("pin_salt", "") + pin)
        return MessageDigest.isEqual(
            stored.toByteArray(Charsets.UTF_8),
            computed.toByteArray(Charsets.UTF_8)
        )
    }

    @Synchronized
    fun checkPin(pin: String): PinResult {
        val now = System.currentTimeMillis()
        val lockedUntil = prefs.getLong("pin_locked_until", 0L)

        if (now < lockedUntil) {
            return PinResult(
                ok = false,
                lockedForMs = lockedUntil - now
            )
        }
        if (verifyPin(pin)) {
            // A correct PIN resets both the failure count and the lockout.
            prefs.edit()
                .putInt("pin_failures", 0)
                .putLong("pin_locked_until", 0L)
                .commit()
            return PinResult(ok = true, lockedForMs = 0L)
        }

        val failures = prefs.getInt("pin_failures", 0) + 1
        var lockMs = 0L
        // From the fifth failure on, the lockout doubles each time, starting at one minute and capped at one day.
        if (failures >= 5) {
            val n = failures - 5
            // Worked values: failures 1 to 4 give no lockout. The 5th gives 60_000 ms, the 6th
            // 120_000 ms and the 7th 240_000 ms. From the 15th on, the shift stays at 10, giving
            // 61_440_000 ms.
            lockMs = (60_000L shl minOf(n, 10)).coerceAtMost(86_400_000L)
        }

        // The lockout end is written even when lockMs is 0, in which case it equals now and has no
        // effect.
        prefs.edit()
            .putInt("pin_failures", failures)
            .putLong("pin_locked_until", now + lockMs)
            .commit()
        return PinResult(ok = false, lockedForMs = lockMs)
    }

    fun hasPin(): Boolean =
        getPref("pin_hash", "").isNotEmpty()

    fun getMessage(): String {
        // An expired message reads as empty even though its text is still stored.
        val until = prefs.getLong("message_until", 0L)
        val now = System.currentTimeMillis()
        return if (until > now) getPref("message", "") else ""
    }

    fun getConfig(): Config {
        // Once set, the cache is returned without reading prefs. Only applyConfig replaces it, so
        // writes to the "config" key that bypass applyConfig go unseen.
        cachedConfig?.let { return it }

        val json = getPref("config", "")
        // A missing or unparseable saved config falls back to defaults, and that default is cached
        // as well.
        val built = when {
            json.isEmpty() -> Config()
            else -> try {
                Config().mergeJson(JSONObject(json))
            } catch (_: Exception) {
                Config()
            }
        }
        cachedConfig = built
        return built
    }

    fun loadLastUpdateResult(): String =
        getPref("last_update_result", "")

    fun getPendingAcks(): ArrayList<JSONObject> {
        return getStringList("pending_ack_objects").mapNotNullTo(ArrayList()) {
            try {
                JSONObject(it)
            } catch (_: Exception) {
                null
            }
        }
    }

    fun getStringList(key: String): List<String> {
        // A missing, empty or malformed value yields an empty list, never an exception.
        val raw = getPref(key, "")
        if (raw.isEmpty()) return emptyList()

        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Unauthenticated POST to the claim endpoint with a 20-second read timeout. Trailing slashes
     * on server are trimmed before the path is added. Errors come from postJson.
     */
    fun claimDevice(server: String, name: String): JSONObject = postJson(
        "${server.trimEnd('/')}/api/v1/claim",
        null,
        JSONObject().put("name", name),
        20_000,
        null
    )

    @Throws(AppException::class, IOException::class, JSONException::class)
    fun pollClaim(server: String, secret: String): JSONObject = postJson(
        "${server.trimEnd('/')}/api/v1/claim/poll",
        null,
        JSONObject().put("secret", secret),
        20_000,
        null
    )

    @Throws(AppException::class, IOException::class, JSONException::class)
    fun pairDevice(server: String, code: String, name: String): JSONObject = postJson(
        "${server.trimEnd('/')}/api/v1/pair",
        null,
        JSONObject().put("code", code.trim()).put("name", name),
        20_000,
        null
    )

}
