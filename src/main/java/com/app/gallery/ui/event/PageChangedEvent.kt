package com.app.gallery.ui.event

/** Posted when the viewer turns a page; a preview page stops its video on it (FragmentPhoto's PhotoEvent). */
class PageChangedEvent
