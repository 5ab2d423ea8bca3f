// Stand-in for ConsentManagerException of the Explorestack consent SDK (com.explorestack.consent), which no
// Maven registry serves: a failure of the consent service.
package com.explorestack.consent.exception;

public class ConsentManagerException extends Exception {
}
