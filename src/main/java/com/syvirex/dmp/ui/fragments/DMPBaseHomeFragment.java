package com.syvirex.dmp.ui.fragments;

public class DMPBaseHomeFragment extends DMPBaseFragment {


    /**
     * Set through showHamburgerOnNextResume so it takes effect on the next resume.
     */
    protected boolean showHamburgerOnNextResume;

    public DMPBaseHomeFragment() {
    }

    public void showHamburgerOnNextResume(boolean showHamburgerOnNextResume) {
        this.showHamburgerOnNextResume = showHamburgerOnNextResume;
    }
}
