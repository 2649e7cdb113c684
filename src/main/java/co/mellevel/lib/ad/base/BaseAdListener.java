/*
 * Callback contract that an ad uses to report loading, image failure, display, close and click.
 */
package co.mellevel.lib.ad.base;

public interface BaseAdListener {
    void onLoaded(BaseAd loadedAd);

    void onAdLoadError(String errorReason);

    void onImageLoadError(String imageUrl, String errorReason);

    void onAdDisplayed();

    void onClose();

    void onClick();
}
