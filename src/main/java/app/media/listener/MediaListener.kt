package app.media.listener

import app.media.model.MediaItem

/** Taps on the album grid: a tap selects an item, a long press starts multi-select (SelectionPresenter's SelectionListener). */
interface MediaListener {
    fun selectItem(item: MediaItem)
    fun startSelection(item: MediaItem)
}
