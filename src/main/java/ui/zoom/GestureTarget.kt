package ui.zoom

/** What a zoom gesture acts on. */
interface GestureTarget
