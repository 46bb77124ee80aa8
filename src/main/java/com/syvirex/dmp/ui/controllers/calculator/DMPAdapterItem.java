package com.syvirex.dmp.ui.controllers.calculator;

/**
 * One calculator row: its title and the calculator id, which is the packed document id the row
 * opens.
 */
public class DMPAdapterItem {

    private final String title;
    /**
     * Despite the name, this holds the calculator's packed document id rather than a file name.
     */
    private final int fileName;

    public DMPAdapterItem(String title, int fileName) {
        this.title = title;
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The calculator id (packed document id), named after the calculator file it stands for.
     */
    public int getFileName() {
        return fileName;
    }
}
