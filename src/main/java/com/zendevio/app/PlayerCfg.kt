/*
 * Holds player tuning values with defaults, grouped as buffer, P2P, VOD preplay, upload and live
 * settings. sane() returns a copy with numeric buffer, deadline, upload and preplay fields
 * clamped, leaving the strings, booleans, livePollMs and joinPeerWaitMs unchanged.
 */
package com.zendevio.app

/**
 * Configuração do player: buffer, P2P, preplay e upload.
 */
data class PlayerCfg(
    // ─── Buffer ──────────────────────────────────────────────
    val targetOffsetSec: Int    = 30,
    val minSec: Int             = 30,
    val maxSec: Int             = 90,
    val rebufferSec: Int        = 8,
    // ─── P2P ─────────────────────────────────────────────────
    val p2pEnabled: Boolean     = false,
    val p2pMode: String         = "off",
    val trackerUrl: String      = "",
    val turnUrl: String         = "",
    val turnUser: String        = "",
    val turnPass: String        = "",
    val transport: String       = "auto",
    val peerDeadlineMs: Int     = 2500,
    val bufferFloorSec: Int     = 12,
    val maxUploadRatio: Double  = 2.0,
    val uploadCapKbps: Int      = 50_000,    // teto de upload em kbps
    // ─── VOD / preplay ───────────────────────────────────────
    val vodStartMs: Int         = 750,
    val vodRebufferMs: Int      = 2000,
    val preplay: String         = "auto",
    val preplayStrongMs: Int    = 0,
    val preplayMidMs: Int       = 0,
    // ─── Upload / redirecionamento ───────────────────────────
    val txDynamic: Boolean      = false,
    val busyRedirect: Boolean   = true,
    // ─── Ao vivo ─────────────────────────────────────────────
    val livePollMs: Int         = 2000,
    val joinPeerWaitMs: Int     = 0
) {
    /** Sanity-check: limita buffer, prazos, upload e preplay a faixas razoáveis;
     *  os demais campos ficam como estão. */
    fun sane(): PlayerCfg {
        // The rebuffer value is clamped first because the minimum buffer depends on it: minSec is
        // then forced to at least the larger of reb and 5, and at most 300.
        val reb = rebufferSec.coerceIn(1, 30)
        // coerceIn throws on an empty range, but reb is at most 30 and mn is at most 300, so both
        // dependent ranges stay non-empty.
        val mn = minSec.coerceIn(reb.coerceAtLeast(5), 300)
        // maxSec uses the clamped minSec as its floor, so the minimum never exceeds the maximum.
        // For example, rebufferSec 40, minSec 10 and maxSec 20 give reb 30, mn 30 and maxSec 30.
        return copy(
            targetOffsetSec = targetOffsetSec.coerceIn(5, 120),
            minSec = mn,
            maxSec = maxSec.coerceIn(mn, 600),
            rebufferSec = reb,
            peerDeadlineMs = peerDeadlineMs.coerceIn(300, 8_000),
            bufferFloorSec = bufferFloorSec.coerceIn(3, 60),
            maxUploadRatio = maxUploadRatio.coerceIn(0.0, 10.0),
            uploadCapKbps = uploadCapKbps.coerceIn(0, 100_000),
            vodStartMs = vodStartMs.coerceIn(250, 10_000),
            vodRebufferMs = vodRebufferMs.coerceIn(500, 30_000),
            preplayStrongMs = preplayStrongMs.coerceIn(0, 10_000),
            preplayMidMs = preplayMidMs.coerceIn(0, 10_000)
        )
    }
}
