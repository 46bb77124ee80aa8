/*
 * Feedback payload whose fields are filled from the current account when it is built. cust_id
 * comes straight from the account helper. user_id comes from the ID token's user ID when that
 * token is valid, and falls back to the account name otherwise.
 */
package com.syvirex.dmp.utils.network;

import com.syvirex.dmp.DMPJWT;
import com.syvirex.dmp.data.fragments.account.DMPAccountHelper;
import com.zalnolin.fmslib.net.feedback.FMSFeedbackDetails;

public class DMPFeedbackDetails extends FMSFeedbackDetails {
  public String cust_id;
  public String user_id;
  public String name;
  
  public DMPFeedbackDetails() {
    DMPAccountHelper accountHelper = DMPAccountHelper.getInstance();
    
    cust_id = accountHelper.getCustId();
  
    DMPJWT dmpJWT = new DMPJWT(accountHelper.getAuth0IdToken());
    
    // A token that fails validation does not stop construction; the account name is used instead.
    if (dmpJWT.isValidToken()) {
      user_id = dmpJWT.getUserId();
    } else {
      user_id = accountHelper.getAccountName();
    }
  }
}
