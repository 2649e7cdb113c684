/*
 * Empty implementation of BaseAdListener, letting a subclass override only the callbacks it needs
 * while the rest do nothing.
 */
package co.mellevel.lib.ad.base;

public abstract class AdListenerAdapter implements BaseAdListener {
    @Override
    public void onLoaded(BaseAd loadedAd) {

    }

    @Override
    public void onAdLoadError(String errorReason) {

    }

    @Override
    public void onImageLoadError(String imageUrl, String errorReason) {

    }

    @Override
    public void onAdDisplayed() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void onClick() {

    }
}
