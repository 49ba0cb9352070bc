package com.zalderix.multylamp.ui.activity;

/**
 * Sets the lamps of the scene's room (LampManager.pendingLamps) as the scene should have them.
 */
public class SceneEditActivity extends ControlActivity {
}
