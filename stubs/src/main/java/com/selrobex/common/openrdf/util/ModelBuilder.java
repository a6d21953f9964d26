// Stands in for the host RDF database server: builds a model resource by resource.
package com.selrobex.common.openrdf.util;

import com.selrobex.common.openrdf.model.Models2;
import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.common.rdf.model.Values;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;

public class ModelBuilder {

    private final Model mModel = Models2.newModel();

    /**
     * A builder for a fresh blank node.
     */
    public ResourceBuilder instance() {
        return new ResourceBuilder(mModel, Values.bnode());
    }

    /**
     * A builder for the given resource, typed with the given class.
     */
    public ResourceBuilder instance(IRI theType, Resource theResource) {
        return new ResourceBuilder(mModel, theResource).addProperty(StardogValueFactory.RDF.TYPE, theType);
    }
}
