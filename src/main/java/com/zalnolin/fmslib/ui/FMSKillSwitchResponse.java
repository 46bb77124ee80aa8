/*
 * Turns a JSON dictionary into a kill-switch response: an action (ok, alert, abort or kill), a
 * title, a message and a list of buttons. Button parses each button entry and turns it into an
 * alert action. The response's alert(Activity, completion) builds one alert controller from those
 * actions. When any button is pressed, its action runs a wrapped completion. That completion calls
 * the caller's completion and then, only for kill, sends the task to the back and exits the
 * process. The no-argument alert() only returns the controller built by the last alert(Activity,
 * completion) call, so that call must come first.
 */
package com.zalnolin.fmslib.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONArray;
import org.json.JSONObject;

public class FMSKillSwitchResponse {


//---------------- Class: Button ---------------------------------------------------------------------------//


    public static class Button {


        //-----  Constructors -----------------------------------------------------------------------------------//


        Button( JSONObject object ) throws Exception {

            // optString gives "" for a missing or null key, so a missing label and an empty label
            // fail in the same way.
            this.label = object.optString( "label" );

            if ( this.label.equals( "" )) {
                throw new Exception( "Missing label in kill switch button dictionary" );
            }

            // A missing or unknown type falls back to cancel. For example, "reload" gives 2, while
            // "" or "close" gives 0.
            this.buttonType = buttonTypeFromString( object.optString( "type" ));

            // Only url buttons must carry a "url" value. Cancel and reload buttons keep uri as
            // null.
            if ( this.buttonType == url ) {
                String url = object.optString( "url" );

                if ( url.isEmpty() ) {
                    throw new Exception( "Can't create URL button without an url parameter from dictionary" );
                }

                this.uri = Uri.parse ( url );
            }

        }


        //----- Class Methods -----------------------------------------------------------------------------------//


        private static int buttonTypeFromString( String string ) {
            // Cancel is the default, so any string other than "url" or "reload" maps to 0.
            int type = cancel;

            if ( string.equals( "url" )) {
                type = url;
            } else if ( string.equals( "reload" )) {
                type = reload;
            }

            return type;
        }


        //----- Private Constants --------------------------------------------------------------------------------//


        private static final int cancel = 0;
        private static final int url = 1;
        private static final int reload = 2;


        //----- Constants ----------------------------------------------------------------------------------------//


        @IntDef({cancel, url, reload})

        @Retention(RetentionPolicy.SOURCE)

        private @interface ButtonTypes {};


        //----- Instance Variables -------------------------------------------------------------------------------//


        final String label;

        /**
         * The IntDef limits buttonType to 0, 1 or 2 for lint only. With SOURCE retention, nothing
         * checks it at run time.
         */
        @ButtonTypes
        int buttonType;

        Uri uri;


        //----- Accessors  ---------------------------------------------------------------------------------------//


        public String label() {
            return this.label;
        }

        public int buttonType() {
            return this.buttonType;
        }

        public Uri url() {
            return uri;
        }


        //-----  Methods ---------------------------------------------------------------------------------------//


        FMSAlertAction alertAction( Activity activity, FMSKillSwitchAlertCompletion completion ) {

            // This stays null only if buttonType is outside the three constants. The alert builder
            // skips null actions.
            FMSAlertAction action = null;

            switch( this.buttonType() ) {
                case cancel: {

                    // A cancel button runs the completion at once, with the cancel style.
                    action = new FMSAlertAction(
                            this.label(),
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,
                            a -> { completion.completion(); });

                    break;
                }

                case url: {

                    action = new FMSAlertAction(
                            this.label(),
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            a -> {

                                // ACTION_VIEW with the parsed uri lets the system pick an app to
                                // open it. If no app can handle it, startActivity throws before
                                // the delayed completion is scheduled.
                                Intent intent = new Intent( Intent.ACTION_VIEW );

                                intent.setData( this.uri );

                                activity.startActivity( intent );

                                // The completion runs five seconds later, without blocking the
                                // main thread, giving the started activity time to come up
                                // before a possible System.exit.
                                new Handler( Looper.getMainLooper() ).postDelayed( completion::completion, 5000 );
                            });

                    break;
                }

                case reload: {

                    action = new FMSAlertAction(
                            this.label(),
                            FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                            a -> {

                                // Reload does nothing itself. It only runs the completion, so what
                                // reloading means is up to the caller's completion.
                                completion.completion();
                            });

                    break;
                }
            }

            return action;
        }

        /**
         * This is the inverse of buttonTypeFromString for 0 to 2. Any other value gives "error".
         */
        private String buttonTypeToString( int type ) {
            String string = "error";

            switch ( type ) {
                case cancel: {
                    string = "cancel";
                    break;
                }

                case url: {
                    string = "url";
                    break;
                }

                case reload: {
                    string = "reload";
                    break;
                }
            }

            return string;
        }
    }


//---------------- Class: Actions --------------------------------------------------------------------------//


    @IntDef({ok, alert, abort, kill})

    @Retention(RetentionPolicy.SOURCE)

    public @interface Actions {};

    /**
     * A missing, empty or unknown action falls back to ok. For example, "shutdown" gives 0, which
     * then needs no buttons.
     */
    static int actionFromString( String string ) {

        int action = ok;

        switch ( string ) {
            case "ok": {
                action = ok;
                break;
            }

            case "alert": {
                action = alert;
                break;
            }

            case "abort": {
                action = abort;
                break;
            }

            case "kill" : {
                action = kill;
                break;
            }
        }

        return action;
    }

    /**
     * This maps 0 to 3 back to their strings and anything else to "error". It builds the
     * constructor's error message.
     */
    public static String actionToString( int action ) {
        String string = "error";

        switch ( action ) {
            case ok: {
                string = "ok";
                break;
            }

            case alert: {
                string = "alert";
                break;
            }

            case abort: {
                string = "abort";
                break;
            }

            case kill: {
                string = "kill";
                break;
            }
        }

        return string;
    }


//---------------- Class: FMSKillSwitchResponse ------------------------------------------------------------//


    public static final int ok = 0;
    public static final int alert = 1;
    public static final int abort = 2;
    public static final int kill = 3;

    /**
     * The action is set once in the constructor and decides whether buttons are required and
     * whether a button press exits the process.
     */
    final @Actions int action;

    String title;
    String message;
    Button[] buttons;

    /**
     * This is null until alert(Activity, completion) runs. Each later call replaces it.
     */
    private FMSAlertController alertController;


    //----- Constructors -------------------------------------------------------------------------//


    FMSKillSwitchResponse( JSONObject object ) throws Exception {
        action = actionFromString( object.optString( "action" ));
        message = object.optString( "message" );
        title = object.optString( "title");
        // optJSONArray gives null both for a missing key and for a value that is not an array.
        JSONArray buttonArray = object.optJSONArray( "buttons" );

        if ( buttonArray != null ) {
            this.buttons = new Button[ buttonArray.length() ];

            for ( int i = 0; i < buttonArray.length(); i++ ) {

                // getJSONObject throws if an element is not an object. That exception, or any
                // Button exception, fails the whole response.
                JSONObject buttonObject = buttonArray.getJSONObject( i );

                Button button = new Button( buttonObject );

                buttons[ i ] = button;
            }
        } else {
            // An empty array keeps buttons() from returning null. A response with no buttons is
            // accepted only when the action is ok.
            this.buttons = new Button[] {};

            if ( action != ok ) {
                throw new Exception( "No buttons returned in kill switch data with action of " + actionToString( action ));
            }
        }
    }


    //----- Accessors -------------------------------------------------------------------------//


    public int action() {
        return action;
    }

    public String title() {
        return title;
    }

    public String message() {
        return message;
    }

    public Button[] buttons() {
        return buttons;
    }

    public FMSAlertController alert( Activity activity, FMSKillSwitchAlertCompletion completion ) {
        // A new controller is built on each call, with the parsed title and message.
        alertController = new FMSAlertController( activity, title, message,
                FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert );

        for ( Button button : buttons() ) {
            // The same wrapper goes to every button. The caller's completion may be null and is
            // then skipped. For url buttons, this wrapper runs five seconds after the view intent.
            FMSAlertAction action = button.alertAction( activity, () -> {
                if ( completion != null ) {
                    completion.completion();
                }
                // Only a kill response ends the process. Alert and abort responses just run the
                // completion.
                if ( this.action() == FMSKillSwitchResponse.kill ) {
                    activity.moveTaskToBack( true );
                    System.exit( 0 );
                }
            } );

            if ( action != null ) {
                alertController.addAction( action );
            }
        }

        return alertController;
    }

    /**
     * This returns null until alert(Activity, completion) has been called.
     */
    public Dialog alert() {
        return alertController;
    }
}
