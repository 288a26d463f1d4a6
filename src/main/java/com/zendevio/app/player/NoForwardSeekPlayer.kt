package com.zendevio.app.player

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

/** Permite voltar (replay) mas bloqueia o avanço — seek pra frente e
 *  comandos de próximo item viram no-op. */
class NoForwardSeekPlayer(p: Player) : ForwardingPlayer(p) {
    override fun seekTo(positionMs: Long) {
        // Positions at or before the current one pass through; anything ahead is dropped without
        // error.
        if (positionMs <= currentPosition) super.seekTo(positionMs)
    }

    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        if (mediaItemIndex == currentMediaItemIndex && positionMs <= currentPosition) {
            super.seekTo(mediaItemIndex, positionMs)
        }
        // outro item ou posição adiante: ignora
    }

    override fun seekForward() {} // avanço bloqueado
    override fun seekToNext() {}  // próximo item: no-op
    override fun seekToNextMediaItem() {}  // idem

    /** Asked command by command, the answer matches [getAvailableCommands]. */
    override fun isCommandAvailable(command: Int) = availableCommands.contains(command)

    /**
     * Hiding these commands keeps controllers from offering forward buttons that the overrides
     * would ignore.
     */
    override fun getAvailableCommands(): Player.Commands =
        super.getAvailableCommands().buildUpon()
            .remove(Player.COMMAND_SEEK_FORWARD)
            .remove(Player.COMMAND_SEEK_TO_NEXT)
            .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .build()
}
