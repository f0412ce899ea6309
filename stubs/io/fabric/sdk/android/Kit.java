/*
 * Stand-in for a Fabric kit (the crash-report and analytics service is not here): one part of the
 * service that Fabric.with sets up, with the kits it carries.
 */
package io.fabric.sdk.android;

import java.util.Collection;
import java.util.Collections;

public abstract class Kit {

    protected Collection<? extends Kit> getKits() {
        return Collections.emptyList();
    }
}
