package com.selrobex.stardog.virtual.api;

import com.selrobex.common.openrdf.vocabulary.Vocabulary;

import org.openrdf.model.IRI;

/**
 * Terms the mappings may use beside R2RML.
 */
public final class StardogMappingVocabulary extends Vocabulary {

    public static final StardogMappingVocabulary INSTANCE = new StardogMappingVocabulary();

    private StardogMappingVocabulary() {
        super("tag:vega:mapping:");
    }

    /**
     * On a blank node term map: true gives a new blank node for every row.
     */
    public final IRI UNIQUE_BNODE = term("uniqueBnode");

    /**
     * Namespace of the resources of generated triples maps.
     */
    public final IRI GENERATED = term("generated/");
}
