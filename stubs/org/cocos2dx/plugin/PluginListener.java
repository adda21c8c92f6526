/*
 * Replacement for the Cocos2d-x plug-in layer's PluginListener, which no registry serves: written
 * from its callers in this project. PluginWrapper hands the activity's lifecycle to each listener.
 */
package org.cocos2dx.plugin;

import android.content.Intent;

public interface PluginListener {
    void onResume();

    void onPause();

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
