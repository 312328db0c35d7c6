// Stand-in for zoomimage's SubsamplingImage (com.github.panpf.zoomimage, which no registry serves; the decompiled
// code names it app.subsampling.SubsamplingImage): the image a region decoder works on, by its source.
package com.github.panpf.zoomimage.subsampling

data class SubsamplingImage(val imageSource: ImageSource)
