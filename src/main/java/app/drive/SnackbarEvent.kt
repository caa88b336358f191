package app.drive

import a0.y1_2

sealed class SnackbarEvent {

    class Shown: SnackbarEvent()

    class Dismissed: SnackbarEvent()

    class Hidden: SnackbarEvent()

    class Collapsed: SnackbarEvent()

    class Expanded: SnackbarEvent()

    class Pending protected constructor() : SnackbarEvent() {
        var text: String? = null
        var count = 0
    }

    class Plain(val message: String) : SnackbarEvent()

    class Timed(val message: String, val duration: y1_2) : SnackbarEvent()

    class WithAction(val message: String, val actionLabel: String,
                     val duration: y1_2, val priority: Int, val callback: p7.a_2?) : SnackbarEvent()

    class Link(val uriString: String) : SnackbarEvent()
}
