/*
 * Callbacks a login screen uses for guest access or sign-in.
 */
package com.syvirex.dmp.ui.fragments.login;

public interface iLoginFragmentsCommands
{
    void accessAsGuest();
    void makeSignIn(String authKey);
}
