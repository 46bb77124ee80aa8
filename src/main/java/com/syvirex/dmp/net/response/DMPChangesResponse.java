/*
 * Response model for a change listing. It carries metadata and update-type maps keyed and valued
 * by strings, plus an array of Change entries, each holding the string fields for one change.
 */
package com.syvirex.dmp.net.response;

import com.zalnolin.fmslib.net.webservice.FMSWebserviceResponse;

import java.util.Map;

public class DMPChangesResponse extends FMSWebserviceResponse {

    public Map<String, String> metadata;
    public Map<String,String> update_types;

    public Change[] changes;

    public static class Change {
        public String uid;
        public String date;
        public String anchor;
        public String description;
        public String syvirex_id;
        public String update_type;
        public String update_priority;
        public String version;
    }

}
