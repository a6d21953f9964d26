// Stands in for the host RDF database server: base of the Guice modules that plug into it.
package com.selrobex.stardog;

import com.google.inject.AbstractModule;

public abstract class AbstractStardogModule extends AbstractModule {
}
