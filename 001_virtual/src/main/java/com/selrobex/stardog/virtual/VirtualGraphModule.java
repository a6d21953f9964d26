/*
 * Registers the virtual graph service as a singleton member of the Service set, binds the registry
 * interface to its default implementation, and adds the virtual graph connectable factory to the
 * factory set.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.stardog.AbstractStardogModule;
import com.selrobex.stardog.db.ConnectableFactory;
import com.selrobex.stardog.plan.eval.service.Service;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

public final class VirtualGraphModule extends AbstractStardogModule {

    protected void configure() {

        Multibinder.newSetBinder(binder(), Service.class).addBinding().to(VirtualGraphService.class).in(Singleton.class);
        bind(VirtualGraphRegistry.class).to(DefaultVirtualGraphRegistry.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), ConnectableFactory.class).addBinding().to(VirtualGraphConnectableFactory.class).in(Singleton.class);
    }
}
