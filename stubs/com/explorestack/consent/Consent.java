// Stand-in for Consent of the Explorestack consent SDK (com.explorestack.consent), which no Maven registry
// serves: the user's ad consent, sent as the "consent" object of an ad request. It holds no answers.
package com.explorestack.consent;

import app.settings.Entity;

public class Consent extends Entity {
}
