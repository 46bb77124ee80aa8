/*
 * Adds topic section, title and ID fields to the feedback payload that is filled from the account.
 */
package com.syvirex.dmp.utils.network;

public class DMPTopicFeedbackDetails extends DMPFeedbackDetails {
  public String   section;
  public String   title;
  public String   id;  
}
