package com.zalnolin.fmslib.net.webservice;

/**
 * Base class of the "response" part of a web service response payload; each service's response
 * extends it with its own fields.
 */
public class FMSWebserviceResponse {
}
