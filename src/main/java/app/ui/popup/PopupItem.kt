package app.ui.popup

/**
 * Holds one popup row's label and icon resource, where -1 means no icon.
 */
class PopupItem {

    var text: String? = null
    var iconRes: Int = -1
}
