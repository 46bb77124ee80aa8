/*
 * Describes one alert button: its label, style and optional handler, plus an enabled flag whose
 * changes make the owning controller rebuild its buttons.
 */
package com.zalnolin.fmslib.ui

import com.zalnolin.fmslib.FMSApplication

/**
 * An action that can be taken when the user taps a button in an alert.
 */
class FMSAlertAction (val title: String, val style: FMSAlertActionStyle, val handler: FMSAlertActionHandler?) {
    enum class FMSAlertActionStyle {
        FMSAlertActionStyleDefault, FMSAlertActionStyleCancel, FMSAlertActionStyleDestructive
    }

    var isEnabled = true
        set(value) {
            field = value
            alertController?.actionDidChangeState()
        }

    /**
     * Resolves the title through the application singleton's resources.
     */
    constructor(titleResource: Int, style: FMSAlertActionStyle, handler: FMSAlertActionHandler?) : this (FMSApplication.getInstance().getString(titleResource), style, handler)

    interface FMSAlertActionHandler {
        fun handler(action: FMSAlertAction)
    }

    /**
     * Set by FMSAlertController.addAction; while it is null, isEnabled changes only store the
     * flag.
     */
    var alertController : FMSAlertController? = null
}
