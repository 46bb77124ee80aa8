/*
 * Builds a dialog from a title, a message, an optional custom view and a list of actions, shown as
 * a centred alert, a centred action sheet or a full-width sheet pinned to the bottom. The
 * constructor fills the title and message views once. Buttons are laid out only in
 * updateButtonStates, which runs from show and again whenever an attached action's enabled flag
 * changes. Actions should be added with addAction before show so they get their back-reference and
 * appear. Tapping an enabled button runs its handler and then dismisses the dialog.
 */
package com.zalnolin.fmslib.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalnolin.fmslib.FMSDevice
import com.zalnolin.fmslib.R

class FMSAlertController : Dialog {
    enum class FMSAlertControllerStyle {
        FMSAlertControllerStyleActionSheet, FMSAlertControllerStyleBottomActionSheet, FMSAlertControllerStyleAlert
    }

    /**
     * Resource-id overloads resolve both strings from the context before delegating; every other
     * constructor ends in the full constructor below.
     */
    constructor(context: Context, titleResourceId: Int, messageResourceId: Int,
                customView: View?, preferredStyle: FMSAlertControllerStyle) :
            this(context, context.resources.getString(titleResourceId),
                    context.resources.getString(messageResourceId), customView, preferredStyle)

    constructor(context: Context, titleResourceId: Int, messageResourceId: Int, preferredStyle: FMSAlertControllerStyle) :
            this(context, context.resources.getString(titleResourceId),
                    context.resources.getString(messageResourceId), null, preferredStyle)

    /**
     * Passes an empty message, so tv_message is hidden and only the title and custom view fill the
     * body.
     */
    constructor(context: Context, title: String?, customView: View, preferredStyle: FMSAlertControllerStyle) :
            this(context, title, "", customView, preferredStyle)

    constructor(context: Context, title: String?, message: CharSequence?, preferredStyle: FMSAlertControllerStyle) :
            this(context, title, message, null, preferredStyle)

    /**
     * Builds the view tree immediately, so findViewById works from here on; both button containers
     * start hidden until updateButtonStates reveals one.
     */
    constructor(context: Context, title: String?, message: CharSequence?, customView: View?, preferredStyle: FMSAlertControllerStyle) :
            super(context, R.style.FMSDialogStyleWhite) {
        this.title = title
        this.message = message
        this.customView = customView
        this.preferredStyle = preferredStyle

        // Must come before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fms_ios_styled_dialog_layout)

        findViewById<View>(R.id.horizontalBtnContainer).visibility = View.GONE
        findViewById<View>(R.id.verticalBtnContainer).visibility = View.GONE

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        if (!TextUtils.isEmpty(title)) {
            tvTitle.text = title
        } else {
            tvTitle.visibility = View.GONE
        }

        val tvMessage = findViewById<TextView>(R.id.tv_message)
        if (!TextUtils.isEmpty(message)) {
            tvMessage.text = message
            // With no title, the message takes the title's place: its left margin is copied to all
            // four margins and to the padding, and it uses the title text size. Example: a left
            // margin of 20px gives 20px margins and 20px padding on every side.
            if (tvTitle.visibility == View.GONE) {
                val params = tvMessage.layoutParams as LinearLayout.LayoutParams
                val margin = params.leftMargin
                params.setMargins(margin, margin, margin, margin)
                tvMessage.layoutParams = params
                tvMessage.setPadding(margin, margin, margin, margin)
                tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.fmsAlertControllerTitleTextSize))
            }
        } else {
            tvMessage.visibility = View.GONE
        }
    }

    /**
     * The order of calls sets the button order; an action added after show appears only when
     * updateButtonStates runs again.
     */
    fun addAction(action: FMSAlertAction) {
        actions.add(action)
        action.alertController = this
    }

    /**
     * Called from FMSAlertAction's isEnabled setter; it lays out every button again, not only the
     * one that changed.
     */
    fun actionDidChangeState() {
        updateButtonStates()
    }

    /**
     * Stores the action in the button tag so the click listener reads it back from the clicked
     * view. Cancel style also turns bold. A disabled action loses its listener and gets a fixed
     * dimmed colour that replaces the style colour.
     */
    private fun setButtonStateForAction(button: Button, action: FMSAlertAction?) {
        button.text = action!!.title
        button.tag = action
        if (action.style == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDestructive) {
            button.setTextColor(ContextCompat.getColor(context, R.color.fmsDestructiveDialogBtnColor))
        } else if (action.style == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
            button.setTextColor(ContextCompat.getColor(context, R.color.fmsCancelDialogBtnColor))
            button.setTypeface(null, Typeface.BOLD)
        } else {
            button.setTextColor(ContextCompat.getColor(context, R.color.fmsDefaultDialogBtnColor))
        }
        if (action.isEnabled) {
            button.setOnClickListener { v ->
                val selectedAction = v.tag as FMSAlertAction
                selectedAction.handler?.handler(selectedAction)
                // Runs after the handler, so the handler still sees the dialog showing.
                dismiss()
            }
        } else {
            button.setOnClickListener(null)
            button.setTextColor(0x50979797)
        }
    }

    /**
     * Chooses one of three layouts: the bottom sheet whenever that style is set, a horizontal
     * two-button row when there are exactly two actions and the style is not the action sheet, and
     * otherwise a vertical list.
     */
    private fun updateButtonStates() {
        var i: Int
        var nButtonsShown: Int
        if (preferredStyle == FMSAlertControllerStyle.FMSAlertControllerStyleBottomActionSheet) {
            // Show the dialog at the bottom of the screen
            window?.let {
                val params = it.attributes
                params.gravity = Gravity.BOTTOM
                it.attributes = params
            }

            // v is the vertical container; in this style it gets its own background while the
            // outer linear layout turns transparent.
            val v = findViewById<View>(R.id.verticalBtnContainer)

            val mainLinearLayout = findViewById<View>(R.id.main_linear_layout)

            val mainLayout = findViewById<View>(R.id.main_layout)
            val metrics = context.resources.displayMetrics
            val params = mainLayout.layoutParams
            // Stretches the root to the full screen width; the inner layout then fills it with
            // 15dp left free on each side.
            params.width = metrics.widthPixels
            mainLayout.layoutParams = params

            val p = mainLinearLayout.layoutParams as RelativeLayout.LayoutParams
            p.width = ViewGroup.LayoutParams.MATCH_PARENT
            p.setMarginStart(FMSDevice.dpToPx(context, 15f))
            p.setMarginEnd(FMSDevice.dpToPx(context, 15f))
            mainLinearLayout.layoutParams = p

            val bViews = arrayOf<Button?>(
                findViewById(R.id.button_0),
                findViewById(R.id.button_1),
                findViewById(R.id.button_2),
                findViewById(R.id.button_3),
                findViewById(R.id.button_4)
            )
            // Slots 0 and 4 have no separator, so the first button and the trailing slot never
            // reveal one.
            val separatorViews = arrayOfNulls<View>(bViews.size)
            separatorViews[0] = null
            separatorViews[4] = null
            separatorViews[1] = findViewById(R.id.separator1)
            separatorViews[2] = findViewById(R.id.separator2)
            separatorViews[3] = findViewById(R.id.separator3)
            // At most five buttons are shown, so with seven actions only the first five appear.
            nButtonsShown = if (actions.size > bViews.size) bViews.size else actions.size
            i = 0
            while (i < nButtonsShown) {
                // Only the last shown action changes the layout. A cancel action moves to button_4
                // with 15dp above and below and no separator; any other action gives the container
                // a 15dp bottom margin. Example: with three actions ending in cancel, actions 0
                // and 1 use button_0 and button_1, and the cancel uses button_4.
                if (i == nButtonsShown - 1) {
                    if (actions[i].style == FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel) {
                        // A trailing cancel action goes on the last button, set apart by margins
                        bViews[i] = bViews.last()
                        separatorViews[i] = null
                        val p2 = bViews[i]!!.layoutParams as LinearLayout.LayoutParams
                        p2.bottomMargin = FMSDevice.dpToPx(context, 15f)
                        p2.topMargin = FMSDevice.dpToPx(context, 15f)
                        bViews[i]!!.layoutParams = p2
                    } else {
                        val pv = v.layoutParams as LinearLayout.LayoutParams
                        pv.bottomMargin = FMSDevice.dpToPx(context, 15f)
                        v.layoutParams = pv
                    }
                }

                val btn = bViews[i]
                val separatorView = separatorViews[i]
                val action = actions[i]
                setButtonStateForAction(btn!!, action)
                btn.visibility = View.VISIBLE
                separatorView?.visibility = View.VISIBLE

                i++
            }
            // In this style a touch outside the dialog cancels it.
            setCanceledOnTouchOutside(true)
            v.visibility = View.VISIBLE
            v.background = ContextCompat.getDrawable(context, R.drawable.fms_ios_styled_dialog_bg)

            mainLinearLayout.setBackgroundResource(android.R.color.transparent)
        } else if (preferredStyle != FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet && actions.size == 2) {
            val button0 = findViewById<Button>(R.id.button_0_horizontal)
            val button1 = findViewById<Button>(R.id.button_1_horizontal)
            val action0 = actions[0]
            val action1 = actions[1]

            setButtonStateForAction(button0, action0)
            setButtonStateForAction(button1, action1)
            setCanceledOnTouchOutside(false)

            findViewById<View>(R.id.horizontalBtnContainer).visibility = View.VISIBLE
            findViewById<View>(R.id.separator0).visibility = View.VISIBLE
        } else {
            // The vertical list holds at most four buttons, and each one reveals the separator
            // with the same index.
            val bViews = arrayOf(
                findViewById<Button>(R.id.button_0),
                findViewById<Button>(R.id.button_1),
                findViewById<Button>(R.id.button_2),
                findViewById<Button>(R.id.button_3)
            )
            val separatorViews = arrayOf(
                findViewById<View>(R.id.separator0),
                findViewById<View>(R.id.separator1),
                findViewById<View>(R.id.separator2),
                findViewById<View>(R.id.separator3)
            )

            nButtonsShown = if (actions.size > bViews.size) bViews.size else actions.size
            i = 0
            while (i < nButtonsShown) {
                val btn = bViews[i]
                val separatorView = separatorViews[i]
                val action = actions[i]
                setButtonStateForAction(btn, action)
                btn.visibility = View.VISIBLE
                separatorView.visibility = View.VISIBLE
                i++
            }
            // Outside touches cancel only the centred action sheet; an alert with one, three or
            // more actions closes only through its buttons.
            setCanceledOnTouchOutside(preferredStyle == FMSAlertControllerStyle.FMSAlertControllerStyleActionSheet)
            findViewById<View>(R.id.verticalBtnContainer).visibility = View.VISIBLE
        }
    }

    /**
     * Attaches the custom view and lays out the buttons on every show, so changes made since the
     * last show take effect.
     */
    override fun show() {
        if (customView != null) {
            findViewById<View>(R.id.custom_view_container).visibility = View.VISIBLE
            val customViewContainer = findViewById<ViewGroup>(R.id.custom_view_container)
            // Shown again after a dismiss, the view is already in the container.
            if (customView!!.parent !== customViewContainer) customViewContainer.addView(customView)
        }

        updateButtonStates()

        // Any cancel, such as an outside touch, ends in dismiss.
        setOnCancelListener { dismiss() }

        // Runs after updateButtonStates so that hiding separator0 overrides the branches that
        // reveal it; with no title, message or custom view there is nothing above the buttons to
        // separate.
        if (customView == null && (message == null || message!!.isEmpty()) && ((title == null || title!!.isEmpty())))
            findViewById<View>(R.id.separator0).visibility = View.GONE
        super.show()
    }

    /**
     * The override is empty and does not call super, so the back key neither cancels nor dismisses
     * the dialog.
     */
    override fun onBackPressed() {
    }

    /**
     * Filled only through addAction, in call order; an action's index matches its button slot
     * except for a trailing cancel in the bottom sheet.
     */
    private val actions = ArrayList<FMSAlertAction>()

    /**
     * Kept after construction for the empty-content check in show; the text views were already
     * filled in the constructor.
     */
    internal var title: String? = null
    internal var message: CharSequence? = null
    private var customView: View? = null
    private var preferredStyle: FMSAlertControllerStyle? = null
}
