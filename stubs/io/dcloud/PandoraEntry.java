// Stand-in for the DCloud 5+ runtime's launcher activity (the host program; no registry serves it).
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
