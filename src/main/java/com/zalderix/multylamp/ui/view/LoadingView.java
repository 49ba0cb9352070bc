/*
 * Implemented by screens that a presenter drives; hostContext supplies the Context the presenter's
 * work needs.
 */
package com.zalderix.multylamp.ui.view;

import android.content.Context;

/**
 * A screen that shows progress while a presenter works.
 */
public interface LoadingView {
    void showLoading();

    void hideLoading();

    Context hostContext();
}
