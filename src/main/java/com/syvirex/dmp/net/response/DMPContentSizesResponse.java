package com.syvirex.dmp.net.response;

/**
 * Download sizes in bytes of one content: its two database builds and each asset bundle.
 */
public class DMPContentSizesResponse {

    public static class Databases {
        /**
         * Sizes in bytes of the lite and full database builds.
         */
        public long lite;
        public long full;
    }

    public static class Assets {
        public long calculator;
        public long css;
        public long image;
        public long script;
        public long thumbnail;
    }

    /**
     * Gson fills these from the "databases" and "assets" keys.
     */
    public Databases databases;
    public Assets assets;
}
