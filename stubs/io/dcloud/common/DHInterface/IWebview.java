// Stand-in for the DCloud 5+ runtime's page (the host program; no registry serves it):
// only what the plug-in and JSUtil use.
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface IWebview {

    Activity getActivity();

    /** Runs a piece of JavaScript in the page. */
    void evalJS(String js);
}
