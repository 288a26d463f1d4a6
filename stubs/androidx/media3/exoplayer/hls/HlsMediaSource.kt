// Stand-in for media3's HLS module (androidx.media3:media3-exoplayer-hls), which no registry serves
// here. It is not HLS playback: it reads the media playlist through the player's DataSource (so the
// request reaches the P2P engine's proxy or the origin), rereads it every target duration, and
// exposes a live window with one empty metadata track, buffered as far as the playlist's segments
// reach, so the player is READY and its clock runs, as with a live channel; a playlist that fails is
// the player's error. Compiled only into the tests and the
// README's start, where ExoPlayer finds it by name as it finds the real one.
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.TrackGroup
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSourceUtil
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException

class HlsMediaSource private constructor(private val item: MediaItem, private val dados: DataSource.Factory) : BaseMediaSource() {

    class Factory(private val dados: DataSource.Factory) : MediaSource.Factory {
        override fun setDrmSessionManagerProvider(p: DrmSessionManagerProvider) = this
        override fun setLoadErrorHandlingPolicy(p: LoadErrorHandlingPolicy) = this
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(item: MediaItem): MediaSource = HlsMediaSource(item, dados)
    }

    @Volatile private var erro: IOException? = null
    @Volatile private var janelaUs = 0L           // duração dos segmentos da playlist
    @Volatile private var ativo = false
    private var leitor: Thread? = null

    override fun getMediaItem() = item

    override fun prepareSourceInternal(t: TransferListener?) {
        ativo = true
        val h = android.os.Handler(android.os.Looper.myLooper()!!)
        leitor = Thread({
            var primeira = true
            while (ativo) {
                val alvo = try { ler() } catch (e: IOException) { erro = e; return@Thread }
                if (primeira) {
                    primeira = false
                    val tl: Timeline = SinglePeriodTimeline(C.TIME_UNSET, false, true, true, null, item)
                    h.post { if (ativo) refreshSourceInfo(tl) }
                }
                try { Thread.sleep(alvo * 1000L) } catch (_: InterruptedException) { return@Thread }
            }
        }, "hls-stand-in").apply { isDaemon = true; start() }
    }

    /** Reads the playlist; returns its target duration in seconds. */
    private fun ler(): Int {
        val ds = dados.createDataSource()
        val txt = try {
            ds.open(DataSpec(item.localConfiguration!!.uri))
            String(DataSourceUtil.readToEnd(ds))
        } finally { ds.close() }
        if (!txt.startsWith("#EXTM3U")) throw IOException("playlist HLS inválida")
        janelaUs = Regex("#EXTINF:([\\d.]+)").findAll(txt).sumOf { (it.groupValues[1].toDouble() * 1e6).toLong() }
        return Regex("#EXT-X-TARGETDURATION:(\\d+)").find(txt)?.groupValues?.get(1)?.toInt()?.coerceAtLeast(1) ?: 2
    }

    override fun maybeThrowSourceInfoRefreshError() { erro?.let { throw it } }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod = Periodo()

    override fun releasePeriod(p: MediaPeriod) {}

    override fun releaseSourceInternal() { ativo = false; leitor?.interrupt(); leitor = null; erro = null }

    /** One metadata track with no samples: nothing to load, buffered by the playlist's window ahead of the position. */
    private inner class Periodo : MediaPeriod {
        private val faixa = TrackGroup(Format.Builder().setSampleMimeType(MimeTypes.APPLICATION_ID3).build())
        @Volatile private var posUs = 0L
        override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) = callback.onPrepared(this)
        override fun maybeThrowPrepareError() { maybeThrowSourceInfoRefreshError() }
        override fun getTrackGroups() = TrackGroupArray(faixa)
        override fun selectTracks(s: Array<out ExoTrackSelection?>, mayRetain: BooleanArray, streams: Array<SampleStream?>,
                                  reset: BooleanArray, positionUs: Long): Long {
            for (i in s.indices) if (s[i] == null) streams[i] = null else if (streams[i] == null) { streams[i] = Amostras(); reset[i] = true }
            posUs = positionUs; return positionUs
        }
        override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) { posUs = positionUs }
        override fun readDiscontinuity() = C.TIME_UNSET
        override fun seekToUs(positionUs: Long): Long { posUs = positionUs; return positionUs }
        override fun getAdjustedSeekPositionUs(positionUs: Long, p: SeekParameters) = positionUs
        override fun getBufferedPositionUs() = posUs + janelaUs
        override fun getNextLoadPositionUs() = C.TIME_END_OF_SOURCE
        override fun continueLoading(l: LoadingInfo) = false
        override fun isLoading() = false
        override fun reevaluateBuffer(positionUs: Long) {}

        /** The track's stream: its format once, then no samples. */
        private inner class Amostras : SampleStream {
            private var formato = false
            override fun isReady() = true
            override fun maybeThrowError() {}
            override fun skipData(positionUs: Long) = 0
            override fun readData(f: FormatHolder, b: DecoderInputBuffer, flags: Int): Int {
                if (formato && flags and SampleStream.FLAG_REQUIRE_FORMAT == 0) return C.RESULT_NOTHING_READ
                formato = true; f.format = faixa.getFormat(0); return C.RESULT_FORMAT_READ
            }
        }
    }
}
