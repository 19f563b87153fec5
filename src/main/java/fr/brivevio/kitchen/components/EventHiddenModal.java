/*
 * Callback run when a modal window is hidden, optionally receiving its loader.
 */
package fr.brivevio.kitchen.components;

public interface EventHiddenModal {
    public void onHidden();
    public void onHidden(AppLoaderBuilder loader);
}
