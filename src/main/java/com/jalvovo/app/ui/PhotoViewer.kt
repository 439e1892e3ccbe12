/*
 * Shows chat photos full screen on black in a horizontal pager, with a close button, back
 * handling, tap to close, pinch zoom and pan, and a downward drag to dismiss. PhotoViewer clamps
 * the start page and renders ZoomablePhoto per page, whose scale and offset state, kept per path,
 * is read by the transform, tap and drag handlers alike, so each gesture changes behaviour at the
 * 1.05 zoom threshold. decodeSampled loads each file shrunk by a power of two to fit a pixel
 * limit.
 */
package com.jalvovo.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.jalvovo.app.data.ChatMessage

@Composable
fun PhotoViewer(photos: List<ChatMessage>, initialIndex: Int, onClose: () -> Unit) {
    // Returning early also keeps coerceIn from getting the range 0..-1, which would throw.
    if (photos.isEmpty()) return
    // For example, index 7 with 3 photos opens page 2, and -1 opens page 0.
    val start = initialIndex.coerceIn(0, photos.lastIndex)
    val pager = rememberPagerState(initialPage = start) { photos.size }

    BackHandler(onBack = onClose)

    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
            ZoomablePhoto(path = photos[page].filePath, onClose = onClose)
        }
        IconButton(
            onClick = onClose,
            modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(4.dp)
        ) {
            Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White.copy(alpha = 0.85f))
        }
    }
}

@Composable
private fun ZoomablePhoto(path: String, onClose: () -> Unit) {
    // Keyed on path, so each page decodes its own file and starts unzoomed; null means the file
    // could not be decoded.
    val bitmap = remember(path) { decodeSampled(path, 2048) }
    var scale by remember(path) { mutableFloatStateOf(1f) }
    var offset by remember(path) { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    // Minimum total downward drag, in pixels, that dismisses the viewer.
    val dismissPx = with(density) { 80.dp.toPx() }

    // A photo that fails to decode leaves a black page that still closes on tap.
    if (bitmap == null) { Box(Modifier.fillMaxSize().clickable(onClick = onClose)); return }
    val img = bitmap.asImageBitmap()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(path) {
                // Single tap closes when not zoomed.
                detectTapGestures(onTap = { if (scale <= 1.05f) onClose() })
            }
            .transformable(
                rememberTransformableState { zoom, pan, _ ->
                    val new = (scale * zoom).coerceIn(1f, 5f)
                    scale = new
                    // Zooming back to about 1 resets the offset so the image returns to centre;
                    // for example, scale 2 with zoom 0.5 gives 1 and offset zero.
                    offset = if (new <= 1.05f) Offset.Zero else offset + pan
                },
                // Unzoomed, a one-finger pan is left to the pager, so that a swipe turns the page.
                canPan = { scale > 1.05f },
            )
            .pointerInput(path, scale) {
                // Swipe down to dismiss, only when not zoomed.
                if (scale > 1.05f) return@pointerInput
                // Reset whenever the block restarts on a new path or scale; only downward amounts
                // add to it and are consumed, so upward movement never counts.
                var total = 0f
                detectVerticalDragGestures(
                    onDragEnd = { if (total > dismissPx) onClose() },
                    onVerticalDrag = { change, amt ->
                        if (amt > 0) { total += amt; change.consume() }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Image(
            bitmap = img, contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Panned offset is applied on top of the scale, both drawn without changing
                    // layout.
                    scaleX = scale; scaleY = scale
                    translationX = offset.x; translationY = offset.y
                },
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Any exception, or bounds that cannot be read, gives null instead of a bitmap.
 */
fun decodeSampled(path: String, maxPx: Int): Bitmap? = try {
    // The first pass fills only outWidth and outHeight, allocating no pixels.
    val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, opts)
    var size = 1
    val w = opts.outWidth; val h = opts.outHeight
    if (w > 0 && h > 0) {
        // Doubling keeps the sample size a power of two; for 5000x3000 with a limit of 2048, size
        // goes 1, 2, 4 and the decode is about 1250x750.
        while (w / size > maxPx || h / size > maxPx) size *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = size })
    } else null
} catch (e: Exception) { null }
