// Stands in for the host RDF database server: adds the properties of one resource to a model.
package com.selrobex.common.openrdf.util;

import com.selrobex.common.rdf.model.Values;

import org.openrdf.model.IRI;
import org.openrdf.model.Model;
import org.openrdf.model.Resource;
import org.openrdf.model.Value;

public class ResourceBuilder {

    private final Model mModel;

    private final Resource mResource;

    ResourceBuilder(Model theModel, Resource theResource) {
        mModel = theModel;
        mResource = theResource;
    }

    public ResourceBuilder addProperty(IRI theProperty, Value theValue) {
        mModel.add(mResource, theProperty, theValue);
        return this;
    }

    public ResourceBuilder addProperty(IRI theProperty, String theValue) {
        return addProperty(theProperty, Values.literal(theValue));
    }

    public ResourceBuilder addProperty(IRI theProperty, boolean theValue) {
        return addProperty(theProperty, Values.literal(theValue));
    }

    /**
     * Links the nested resource and takes in every statement its builder made.
     */
    public ResourceBuilder addProperty(IRI theProperty, ResourceBuilder theNested) {
        mModel.addAll(theNested.mModel);
        return addProperty(theProperty, theNested.mResource);
    }

    public Model model() {
        return mModel;
    }
}
