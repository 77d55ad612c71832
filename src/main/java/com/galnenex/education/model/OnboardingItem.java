/*
 * Holds one onboarding page: an int illustration reference plus heading and description text. All
 * three fields are final, set in the constructor and exposed read-only.
 */
package com.galnenex.education.model;

public class OnboardingItem {
    private final int illustration;
    private final String heading;
    private final String description;

    public OnboardingItem(int illustration, String heading, String description) {
        this.illustration = illustration;
        this.heading = heading;
        this.description = description;
    }

    public int getIllustration() {
        return illustration;
    }

    public String getHeading() {
        return heading;
    }

    public String getDescription() {
        return description;
    }
}
