package app.settings;

import androidx.annotation.NonNull;

import com.explorestack.consent.exception.ConsentManagerException;

/**
 * Callback that receives a result, or optionally a consent manager failure.
 *
 * @param <OutputType> the type of the result
 */
public abstract class ConsentCallback<OutputType> {
    public abstract void onSuccess(@NonNull OutputType t);

    /**
     * Does nothing by default. Override it to handle consent manager failures.
     */
    public void onFailure(@NonNull ConsentManagerException ex) {

    }
}
