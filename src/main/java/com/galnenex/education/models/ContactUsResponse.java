package com.galnenex.education.models;

/**
 * The reply to the contactus call, which no screen makes or reads yet.
 */
public class ContactUsResponse {
}
