/*
 * Implemented by the provisioning screen, so the provisioner can update its progress, info text
 * and retry hint.
 */
package com.zalderix.multylamp.ui.view;

/**
 * A provisioning screen: shows what the provisioner is doing and what to try next.
 */
public interface StatusCallback {
    void hideProgressDelayed(int type);

    void setInfo(String text);

    void setRetryText(String text);
}
