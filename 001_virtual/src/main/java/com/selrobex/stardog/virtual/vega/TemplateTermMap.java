/*
 * Turns a string template with {name} placeholders into RDF terms over relational rows, where each
 * placeholder name resolves through a function to a FieldRef (a column position). A UriTemplate
 * built once in the constructor matches constant values and lists variable names, while the other
 * methods parse the raw template again with TemplateImpl. Matching yields per-field equality
 * constraints, comparison with another template pairs fields by position, toSql builds a CONCAT
 * expression, value generators render each JDBC result row, and toRdf writes the template back as
 * R2RML. Equality and hashing use only the template text and term type.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.openrdf.util.ModelBuilder;
import com.selrobex.common.openrdf.util.ResourceBuilder;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.virtual.R2RMLUtils;
import com.selrobex.stardog.virtual.ValueGenerator;
import com.selrobex.stardog.virtual.api.StardogMappingVocabulary;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import eu.optique.api.mapping.impl.TemplateImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.commons.lang3.ArrayUtils;
import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.stardog.virtual.R2RMLUtils.RR;

public class TemplateTermMap implements PrimitiveTermMap {

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplateTermMap.class);

    /**
     * Raw template text, parsed again by every method that needs segments or column names, and the
     * sole input besides the type to equals and hashCode.
     */
    private final String mTemplateString;

    /**
     * When true, materialization produces one fresh blank node per result row instead of a
     * template-built value, and toRdf records the flag as UNIQUE_BNODE.
     */
    private final boolean mDirectGraphBnode;

    /**
     * rr:IRI, rr:BlankNode or a literal datatype; most methods compare it with == against the RR
     * constants, so only those same instances select the IRI or blank-node branches.
     */
    private final IRI mType;

    private final UriTemplate mUriTemplate;

    private final boolean mUsePercentDecode;

    /**
     * Maps a placeholder name to the FieldRef it reads; mapFieldRefs composes a rewrite on top of
     * it.
     */
    private final Function<String, FieldRef> mFieldRefMap;

    public TemplateTermMap(String templateString, Function<String, FieldRef> fieldRefMap, IRI theType, boolean theUsePercentDecode, boolean theDirectGraphBnode) {
        mTemplateString = templateString;
        mFieldRefMap = fieldRefMap;
        mType = theType;
        mDirectGraphBnode = theDirectGraphBnode;
        mUsePercentDecode = theUsePercentDecode;

        mUriTemplate = new UriTemplate(templateString, false, theUsePercentDecode);

        // getFieldRefs runs checkNotNull on each resolved name, so with debug logging on,
        // construction fails at once if the resolver returns null for any placeholder.
        if (LOGGER.isDebugEnabled()) {
            // this will check all template fields are valid
            getFieldRefs();
        }
    }

    public TemplateImpl getTemplate() {
        return new TemplateImpl(mTemplateString);
    }

    public IRI getDataType() {
        return mType;
    }

    @Override
    public boolean unifies(Value constant) {
        // Only the string shape is tested here; the IRI-versus-literal check happens in compareTo.
        return mUriTemplate.matches(constant.stringValue());
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        // Term kinds must agree: an IRI template only accepts IRI values, and any other template
        // rejects IRI values.
        if (getDataType() == RR.ontology().IRI) {
            if (!(theValue instanceof IRI)) {
                return false;
            }
        }
        else if (theValue instanceof IRI) {
            return false;
        }
        return compareTo(theValue)
                .map(u -> u.entrySet()
                        .stream()
                        .map(e -> fieldConstraints.addConstantEquality(e.getKey(), Values.literal(e.getValue())))
                        .noneMatch(Predicate.isEqual(false)))
                .orElse(false);
    }

    /**
     * Re-keys the UriTemplate bindings from placeholder names to FieldRefs; empty when the value
     * does not fit the template.
     */
    protected Optional<Map<FieldRef, String>> compareTo(Value theValue) {
        return mUriTemplate.match(theValue.stringValue())
                .map(u -> u.entrySet().stream()
                        .map(Functional.mapEntryBiFunction((k, v) -> Pair.create(mFieldRefMap.apply(k), v)))
                        .collect(Pair.toMap()));
    }

    @Override
    public boolean compareTo(RelBuilderContext theRelBldCtx, TermMap other, FieldConstraints.Builder fieldConstraints) {
        if (other instanceof TemplateTermMap) {
            TemplateTermMap otherTm = (TemplateTermMap) other;
            List<Pair<FieldRef, FieldRef>> pairs = getCorrespondingTemplateFields(otherTm);
            // Null means the two templates differ in layout or literal text, so they can never
            // yield the same term and no constraint is added.
            if (pairs == null) {
                return false;
            }
            pairs.forEach(p -> fieldConstraints.addFieldEquality(p.first, p.second));
            return true;
        }
        else if (other instanceof ConstantTermMap) {
            return compareTo(theRelBldCtx, ((ConstantTermMap)other).getConstant(), fieldConstraints);
        }
        // Any other kind of term map decides the comparison itself, with this map as its argument.
        return other.compareTo(theRelBldCtx, this, fieldConstraints);
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        List<RexNode> aConcat = new ArrayList<>();
        TemplateImpl t = new TemplateImpl(mTemplateString);
        for (int i=0; i<t.getColumnNames().size(); i++) {
            aConcat.add(theRelBldCtx.mRelBuilder.literal(t.getStringSegment(i)));
            aConcat.add(theRelBldCtx.mDialect.castToVarchar(theRelBldCtx.mRelBuilder, mFieldRefMap.apply(t.getColumnName(i))));
        }
        // Text after the last placeholder is appended only when the template does not end with
        // one.
        if (!mTemplateString.endsWith("}")) {
            aConcat.add(theRelBldCtx.mRelBuilder.literal(t.getStringSegment(t.getColumnNames().size())));
        }
        return SparqlToSqlFunctionMapping.CONCAT_CALL_BUILDER.apply(theRelBldCtx, aConcat);
    }

    private Pair<String[], String[]> getConstantsAndFieldNames() {
        TemplateImpl aTemplate = new TemplateImpl(mTemplateString);
        int aArity = aTemplate.getColumnNames().size();
        String[] aStrings = new String[aArity + 1];
        String[] aFields = new String[aArity];
        for (int i = 0; i < aArity; i++) {
            aStrings[i] = aTemplate.getStringSegment(i);
            aFields[i] = aTemplate.getColumnName(i);
        }
        // An empty last segment keeps the array at arity+1 so TemplateGenerator and toString can
        // always read the final slot.
        if (aTemplate.toString().endsWith("}")) {
            aStrings[aArity] = "";
        } else {
            aStrings[aArity] = aTemplate.getStringSegment(aArity);
        }
        return Pair.create(aStrings, aFields);
    }

    public ValueGenerator createMaterializationValueGenerator(VegaSqlDialect theDialect,
                                      MappingDictionary theDict,
                                      boolean thePercentEncode,
                                      String theBaseIRI) {
        if (mDirectGraphBnode) {
            // a fresh blank node for every result row
            return new ValueGenerator.AbstractValueGenerator(theDict, (resultSet) -> "") {
                // Cache of the last row number and its blank node: repeated calls within one row
                // return the same node, and a row change makes a new one.
                int rowNum = -1;
                Value curr;

                protected Value createValue(String theStr, ResultSet resultSet) throws SQLException {
                    if (curr == null || rowNum != resultSet.getRow()) {
                        rowNum = resultSet.getRow();
                        curr = Values.bnode();
                    }
                    return curr;
                }
            };
        }
        else {
            return createValueGenerator(theDialect, theDict, thePercentEncode, theBaseIRI);
        }
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect,
                                               MappingDictionary theDict,
                                               boolean thePercentEncode,
                                               String theBaseIRI) {
        Pair<String[], String[]> constantsAndFields = getConstantsAndFieldNames();
        String[] aStrings = constantsAndFields.first;
        // Placeholder names resolve to zero-based field indexes; TemplateGenerator shifts them to
        // JDBC column numbers.
        Integer[] aFields = Arrays.stream(constantsAndFields.second).map(mFieldRefMap).map(FieldRef::getField).toArray(Integer[]::new);

        // Literals are never percent-encoded, even when the caller asks for encoding.
        boolean aPercentEncode = thePercentEncode && !isLiteral();

        if (mType == RR.ontology().IRI && !aStrings[0].contains(":")) {
            aStrings[0] = theBaseIRI + aStrings[0];
        }

        ValueGenerator.StringGenerator aTermString = new TemplateGenerator(aStrings, ArrayUtils.toPrimitive(aFields), aPercentEncode);

        // Any type other than rr:IRI or rr:BlankNode yields a literal typed with mType and no
        // language tag.
        if (mType == RR.ontology().IRI) {
            return new ValueGenerator.IRIGenerator(theDict, aTermString);
        }
        else if (mType == RR.ontology().BlankNode) {
            return new ValueGenerator.BNodeGenerator(theDict, aTermString);
        }
        else {
            return new ValueGenerator.LiteralGenerator(theDialect, theDict, aTermString, null /* lang */, mType);
        }
    }

    public PrimitiveTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // The new resolver applies the old one and then f; template, type and flags carry over, so
        // the result equals this map.
        return new TemplateTermMap(mTemplateString, f.compose(mFieldRefMap), mType, mUsePercentDecode, mDirectGraphBnode);
    }

    @Override
    public TermMapType getType() {
        return TermMapType.TEMPLATE;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // One FieldRef per template variable, in the order UriTemplate lists them; a name that
        // resolves to null throws NullPointerException.
        return mUriTemplate.getVariableNames()
                .stream()
                .map(mFieldRefMap)
                .peek(Preconditions::checkNotNull)
                .collect(Collectors.toList());
    }

    /**
     * Placeholder names may differ between the two templates but literal segments must match
     * exactly; e.g. a/{x}/b against a/{y}/b gives [(x, y)], while a/{x} against b/{y} gives null.
     */
    public List<Pair<FieldRef, FieldRef>> getCorrespondingTemplateFields(TemplateTermMap tm2) {
        List<Pair<FieldRef,FieldRef>> aFieldPairs = new ArrayList<>();
        TemplateImpl t1 = getTemplate();
        TemplateImpl t2 = tm2.getTemplate();
        if (t1.getStringSegments().size() != t2.getStringSegments().size()) {
            return null;
        }
        if (t1.getColumnNames().size() != t2.getColumnNames().size()) {
            return null;
        }
        for (int i=0; i<t1.getStringSegments().size(); i++) {
            if (!t1.getStringSegment(i).equals(t2.getStringSegment(i))) {
                return null;
            }
            // a trailing text segment has no column after it
            if (i < t1.getColumnNames().size()) {
                aFieldPairs.add(Pair.create(mFieldRefMap.apply(t1.getColumnName(i)), tm2.mFieldRefMap.apply(t2.getColumnName(i))));
            }
        }
        return aFieldPairs;
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        StringBuilder mappingTemplateString = new StringBuilder();
        TemplateImpl t = new TemplateImpl(mTemplateString);
        // Maps a placeholder name through its field index to that field's name in theRelNode's row
        // type, so the written template refers to that node's columns.
        Function<String, String> normalizeField = templateFieldName -> theRelNode.getRowType().getFieldList().get(mFieldRefMap.apply(templateFieldName).getField()).getName();
        for (int i=0; i<t.getColumnNames().size(); i++) {
            mappingTemplateString.append(t.getStringSegment(i));
            mappingTemplateString.append("{");
            mappingTemplateString.append(theDialect.getCalciteDialect().quoteIdentifier(normalizeField.apply(t.getColumnName(i))));
            mappingTemplateString.append("}");
        }
        if (!mTemplateString.endsWith("}")) {
            mappingTemplateString.append(t.getStringSegment(t.getColumnNames().size()));
        }
        ResourceBuilder builder = new ModelBuilder().instance()
                .addProperty(RR.ontology().template, mappingTemplateString.toString());
        // IRI and blank-node maps record rr:termType; any other type is written as rr:datatype.
        if (mType == RR.ontology().IRI || mType == RR.ontology().BlankNode) {
            builder.addProperty(RR.ontology().termType, mType);
        }
        else {
            builder.addProperty(RR.ontology().datatype, mType);
        }
        if (mDirectGraphBnode) {
            builder.addProperty(StardogMappingVocabulary.INSTANCE.UNIQUE_BNODE, true);
        }
        return builder;
    }

    @Override
    public String toString() {
        StringBuilder aString = new StringBuilder();
        // Uses equals rather than ==, so any IRI equal to rr:BlankNode gets the _: prefix.
        if (mType.equals(R2RMLUtils.RR.ontology().BlankNode)) {
            aString.append("_:");
        }
        Pair<String[], String[]> constantsAndFields = getConstantsAndFieldNames();
        aString.append("TEMPLATE(");
        for (int i=0; i<constantsAndFields.second.length; i++) {
            String fieldName = constantsAndFields.second[i];
            aString.append(constantsAndFields.first[i])
                    .append("{")
                    .append(fieldName).append("/")
                    .append(mFieldRefMap.apply(fieldName).getField())
                    .append("}");
        }
        aString.append(constantsAndFields.first[constantsAndFields.second.length]).append(")");
        if (isLiteral()) {
            aString.append("^^").append(mType.toString().replaceAll("http://www.w3.org/2001/XMLSchema#", "xsd:"));
        }
        return aString.toString();
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (theObj == null) {
            return false;
        }
        if (theObj instanceof TemplateTermMap) {
            TemplateTermMap aTermMap = (TemplateTermMap)theObj;
            // The field resolver and flags are ignored, so maps over different columns with the
            // same template and type are equal; hashCode uses the same two values.
            return mTemplateString.equals(aTermMap.mTemplateString) && mType.equals(aTermMap.mType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTemplateString, mType);
    }

    public static TemplateTermMap of(String templateString, RelNode rel) {
        // Defaults to an IRI term with percent decoding on and no per-row blank nodes.
        return of(templateString, rel, R2RMLUtils.RR.ontology().IRI, true /* usePercentDecode */, false /* directGraphBnode */);
    }

    public static TemplateTermMap of(String templateString, RelNode rel, IRI theType, boolean theUsePercentDecode, boolean theDirectGraphBnode) {
        // namedFields runs once here, so later lookups use the row type as it was at creation.
        Function<String, RelDataTypeField> fieldResolver = RelUtil.namedFields(rel.getRowType())::get;
        return new TemplateTermMap(templateString, fieldResolver.andThen(FieldRef::of0), theType, theUsePercentDecode, theDirectGraphBnode);
    }

    /**
     * Renders one term string per result row by alternating constant segments with column values.
     */
    private static class TemplateGenerator implements ValueGenerator.StringGenerator {

        /**
         * One buffer per instance, cleared at the start of each generate call; calls on the same
         * instance must not overlap.
         */
        private final StringBuilder sb = new StringBuilder();

        private final String[] template;

        private final int[] columns;

        private final boolean percentEncode;

        public TemplateGenerator(String[] template, int[] columns, boolean percentEncode) {
            this.template = template;
            // JDBC columns are 1-based, so zero-based field indexes shift by one, e.g. field 0 is
            // read as column 1.
            this.columns = IntStream.of(columns).map(col -> col + 1).toArray();
            this.percentEncode = percentEncode;
        }

        public String generate(ResultSet resultSet) throws SQLException {
            sb.setLength(0);
            int n = columns.length;
            for (int i = 0; i < n; i++) {
                String aValue = resultSet.getString(columns[i]);
                // A null in any column yields null for the whole term instead of a partial string.
                if (aValue == null) {
                    return null;
                }
                if (percentEncode) {
                    // Encoding applies only to column values; constant segments are appended as
                    // given.
                    aValue = VegaEncodeForIri.encodeIriPercentEncoding(aValue);
                }
                sb.append(template[i]);
                sb.append(aValue);
            }
            sb.append(template[n]);
            return sb.toString();
        }

        /**
         * Shows the 1-based JDBC column numbers, not the placeholder names.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            int n = columns.length;
            for (int i = 0; i < n; i++) {
                sb.append(template[i]);
                sb.append("{" + columns[i] + "}");
            }
            sb.append(template[n]);
            return sb.toString();
        }
    }

}
