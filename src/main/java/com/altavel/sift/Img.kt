package com.altavel.sift

import androidx.compose.ui.graphics.ImageBitmap

/** A bitmap together with its pixel width and height. */
class Img(val bitmap: ImageBitmap, val w: Int, val h: Int)
