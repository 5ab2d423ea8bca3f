/*
 * Receives either an ApiResponse on success or an EpisodeInfo on error.
 */
package app.settings;

public interface ResponseCallback {
   void onSuccess(ApiResponse result);
   void onError(EpisodeInfo error);
}
