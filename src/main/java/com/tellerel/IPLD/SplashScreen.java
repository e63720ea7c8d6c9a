/*
 * Registers a new IPLDConstant as the AppProperties provider when the library splash screen's
 * baseInit hook is called, replacing any earlier provider.
 */
package com.tellerel.IPLD;

import com.tellerel.IPLD.Global.IPLDConstant;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;

public class SplashScreen extends com.tellerel.wolterskluwer_lib.ui.activity.SplashScreen {

    @Override
    protected void baseInit() {
        AppProperties.setInitAppProperties(new IPLDConstant());
    }
}
