package com.galnenex.education.models;

/**
 * The reply to the profile call, which no screen makes or reads yet.
 */
public class GetProfileResponse {
}
