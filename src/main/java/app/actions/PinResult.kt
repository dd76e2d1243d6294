/*
 * The outcome of one PIN check: whether it matched, and how long sign-in stays locked.
 */
package app.actions

class PinResult(@JvmField val ok: Boolean, @JvmField val lockedForMs: Long)
