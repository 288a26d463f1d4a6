package com.zendevio.app.player

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/** Logo que carrega esconde as iniciais; logo que falha mostra
 *  as iniciais. */
class LiveImageListener(
    private val holder: LivePlayerActivity.VH,
    private val otherHolder: LivePlayerActivity.VH,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}
    /**
     * A failed load clears any previous logo so only the initials remain visible for this holder.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        holder.logo.setImageDrawable(null)
        holder.initials.visibility = View.VISIBLE
    }
    /**
     * Only the initials of this holder are touched here; the logo itself is left as the request
     * set it.
     */
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        holder.initials.visibility = View.INVISIBLE
    }
}
