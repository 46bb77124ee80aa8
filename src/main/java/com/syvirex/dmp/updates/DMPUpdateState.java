/*
 * Holds the kind of content update, either none, full or incremental, together with the server
 * payload whose response initUpdateQueue reads to build its steps.
 */
package com.syvirex.dmp.updates;

import com.syvirex.dmp.net.response.DMPUpdatesResponsePayload;

public class DMPUpdateState
{
    public enum UpdateContentState {
        NONE ("none"), FULL ("full"), INCREMENTAL ("incremental");
        private final String text;

        UpdateContentState(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Exact, case-sensitive match against "full" and "incremental"; any other text gives NONE.
         * For example, "Full" gives NONE. A null item throws from the equals call.
         */
        public static UpdateContentState parseItem(String item )
        {
            UpdateContentState updateContentState = NONE;

            if( item.equals( FULL.toString() ) )
                updateContentState = FULL;
            else if( item.equals( INCREMENTAL.toString() ) )
                updateContentState = INCREMENTAL;

            return updateContentState;
        }
    };

    public UpdateContentState updateContentState;
    public DMPUpdatesResponsePayload updatesResponse;
}
