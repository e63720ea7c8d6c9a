/*
 * Installs the IPLD settings provider before super.onCreate() runs, so the provider is already
 * registered while the library's application setup executes.
 */
package com.tellerel.IPLD;

import com.tellerel.IPLD.Global.IPLDConstant;
import com.tellerel.wolterskluwer_lib.DailiesApp;
import com.tellerel.wolterskluwer_lib.constants.AppProperties;

public class IPLDApplication extends DailiesApp {

    @Override public void onCreate() {
        AppProperties.setInitAppProperties(new IPLDConstant());
        super.onCreate();
    }
}
