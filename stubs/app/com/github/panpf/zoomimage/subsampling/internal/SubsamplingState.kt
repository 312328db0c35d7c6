// Stand-in for zoomimage's SubsamplingState (com.github.panpf.zoomimage, which no registry serves; the decompiled
// code names it app.subsampling.internal.SubsamplingState): the subsampling of one image source. The tile-decoder
// reset log names it as its owner.
package com.github.panpf.zoomimage.subsampling.internal

import com.github.panpf.zoomimage.subsampling.ImageSource

class SubsamplingState(val imageSource: ImageSource)
