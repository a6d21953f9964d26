// Stands in for the host RDF database server: helpers for Sesame models.
package com.selrobex.common.openrdf.model;

import org.openrdf.model.Model;
import org.openrdf.model.impl.LinkedHashModel;

public final class Models2 {

    private Models2() {
    }

    public static Model newModel() {
        return new LinkedHashModel();
    }

    /**
     * A new model holding the statements of every given model.
     */
    public static Model union(Model... theModels) {
        Model aUnion = newModel();
        for (Model aModel : theModels) {
            aUnion.addAll(aModel);
        }
        return aUnion;
    }
}
