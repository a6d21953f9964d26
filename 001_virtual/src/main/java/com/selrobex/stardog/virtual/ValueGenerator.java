/*
 * Turns expressions over the current row of a JDBC result into RDF values and, through a mapping
 * dictionary, into numeric ids. A StringGenerator pulls a string from the row, and
 * AbstractValueGenerator hands any non-null string to a subclass's createValue, then adds the
 * resulting value to the dictionary. The id 0 stands for "no value". The IRI, blank node and
 * literal subclasses differ only in how they build the value, and the literal one rereads typed
 * columns for some datatypes. The two static helpers turn a SQL timestamp into an XML Schema
 * dateTime lexical form.
 */
package com.selrobex.stardog.virtual;

import com.selrobex.common.rdf.model.StardogValueFactory;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.stardog.index.dictionary.MappingDictionary;
import com.selrobex.stardog.virtual.vega.calcite.VegaSqlDialect;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.xml.datatype.XMLGregorianCalendar;

import org.openrdf.model.IRI;
import org.openrdf.model.Value;
import org.openrdf.model.vocabulary.XMLSchema;

public interface ValueGenerator {

    /**
     * Supplies the raw string for one term from the current row; column() defaults to -1, and
     * LiteralGenerator passes that index straight to the ResultSet's typed getters for boolean,
     * date and time-related datatypes.
     */
    public static interface StringGenerator {
        String generate(ResultSet theResultSet) throws SQLException;
        default int column() { return -1; }
    }

    public abstract static class AbstractValueGenerator implements ValueGenerator {

        protected final StringGenerator mGenerator;
        protected final MappingDictionary mDict;

        protected AbstractValueGenerator(MappingDictionary theDict, StringGenerator theGenerator) {
            mGenerator = theGenerator;
            mDict = theDict;
        }

        /**
         * A null string short-circuits to a null value, so createValue is never called with null.
         */
        public Value generateValue(ResultSet theResultSet) throws SQLException {
            String s = mGenerator.generate(theResultSet);
            return s == null ? null : createValue(s, theResultSet);
        }

        /**
         * Returns 0 when there is no value; the iterators in this package treat 0 as a signal to
         * drop the triple for this row.
         */
        public long generate(ResultSet theResultSet) throws SQLException {
            Value v = generateValue(theResultSet);
            return v == null ? 0 : mDict.add(v);
        }

        /**
         * Receives the row as well as the string, so a subclass can reread the backing column with
         * a typed getter instead of parsing the string.
         */
        protected abstract Value createValue(String theStr, ResultSet theResultSet) throws SQLException;

        public String toString() {
            return "<" + mGenerator + ">";
        }
    }

    public static class IRIGenerator extends AbstractValueGenerator {

        public IRIGenerator(MappingDictionary theDict, StringGenerator theGenerator) {
            super(theDict, theGenerator);
        }

        protected Value createValue(String theStr, ResultSet theResultSet) {
            return Values.iri(theStr);
        }

        public String toString() {
            return "<" + mGenerator + ">";
        }
    }

    public static class BNodeGenerator extends AbstractValueGenerator {
        public BNodeGenerator(MappingDictionary theDict, StringGenerator theGenerator) {
            super(theDict, theGenerator);
        }

        protected Value createValue(String theStr, ResultSet theResultSet) {
            return Values.bnode(theStr);
        }

        public String toString() {
            return "_:" + mGenerator;
        }
    }

    public static class LiteralGenerator extends AbstractValueGenerator {
        private final VegaSqlDialect mDialect;
        private final ValueGenerator mLangGenerator;
        private final IRI mDatatype;

        public LiteralGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, StringGenerator theGenerator, ValueGenerator theLangGenerator, IRI theDatatype) {
            super(theDict, theGenerator);
            mDialect = theDialect;
            mLangGenerator = theLangGenerator;
            mDatatype = theDatatype;
        }

        /**
         * A language generator takes precedence, so mDatatype is not consulted for language-tagged
         * literals; otherwise the datatype picks one of the branches below.
         */
        protected Value createValue(String theStr, ResultSet rs) throws SQLException {
            if (mLangGenerator != null) {
                // The language tag is the string form of the language generator's value on the
                // same row.
                return Values.literal(theStr, mLangGenerator.generateValue(rs).stringValue());
            }

            // The generated string is ignored here; the value comes from getBoolean on the column
            // reported by column().
            if (mDatatype.equals(XMLSchema.BOOLEAN)) {
                return Values.literal(rs.getBoolean(mGenerator.column()));
            }

            if (mDatatype.equals(XMLSchema.DOUBLE)) {
                return Values.literal(theStr, XMLSchema.DOUBLE);
            }

            // The timestamp goes through timestampToXmlCal and then has its trailing fractional
            // zeros trimmed, e.g. a fraction of .500000000 is written as .5.
            if (mDatatype.equals(XMLSchema.DATETIME)) {
                Timestamp aTs = rs.getTimestamp(mGenerator.column());

                return Values.literal(xmlDateTimeWithoutTrailingZeroes(timestampToXmlCal(aTs)), mDatatype);
            }
            else if (mDatatype.equals(StardogValueFactory.Datatype.DATETIMESTAMP.iri())) {
                // The dialect builds this literal itself from the row and column.
                return mDialect.getDatetimeStamp(rs, mGenerator.column());
            }

            // Only year, month and day are set, so the lexical form carries no time and no zone
            // offset. Calendar.MONTH is zero-based, hence the +1.
            if (mDatatype.equals(XMLSchema.DATE)) {
                Date aDate = rs.getDate(mGenerator.column());
                Calendar aCal = Calendar.getInstance();
                aCal.setTime(aDate);

                XMLGregorianCalendar aXmlCal =
                    StardogValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar();
                aXmlCal.setYear(aCal.get(Calendar.YEAR));
                aXmlCal.setMonth(1 + aCal.get(Calendar.MONTH));
                aXmlCal.setDay(aCal.get(Calendar.DAY_OF_MONTH));

                return Values.literal(aXmlCal, mDatatype);
            }
            if (mDatatype.equals(XMLSchema.TIME)) {
                // Every space in the string becomes 'T' before it is used as the lexical form.
                return Values.literal(theStr.replace(' ', 'T'), mDatatype);
            }

            // Any other datatype uses the generated string unchanged as the lexical form.
            return Values.literal(theStr, mDatatype);
        }

        public String toString() {
            // Renders Turtle-like text, either "gen"^^<datatype> or "gen"@langGen.
            return "\"" + mGenerator + "\"" + (mLangGenerator == null ? "^^<" + mDatatype + ">" : "@" + mLangGenerator);
        }
    }
    Value generateValue(ResultSet theResultSet) throws SQLException;

    long generate(ResultSet theResultSet) throws SQLException;

    /**
     * Copies the fields from a Calendar in the default time zone and sets no zone on the result.
     * Nanos go in at scale 9, so 250000000 nanos becomes 0.250000000. When nanos are 0, no
     * fraction is set, so the lexical form has no fractional part.
     */
    static XMLGregorianCalendar timestampToXmlCal(Timestamp ts) {
        Calendar aCal = Calendar.getInstance();
        aCal.setTime(ts);

        XMLGregorianCalendar aXmlCal =
            StardogValueFactory.instance().getDatatypeFactory().newXMLGregorianCalendar();
        aXmlCal.setYear(aCal.get(Calendar.YEAR));
        aXmlCal.setMonth(1 + aCal.get(Calendar.MONTH));
        aXmlCal.setDay(aCal.get(Calendar.DAY_OF_MONTH));
        aXmlCal.setHour(aCal.get(Calendar.HOUR_OF_DAY));
        aXmlCal.setMinute(aCal.get(Calendar.MINUTE));
        aXmlCal.setSecond(aCal.get(Calendar.SECOND));
        if (ts.getNanos() > 0) {
            aXmlCal.setFractionalSecond(new BigDecimal(BigInteger.valueOf(ts.getNanos()), 9));
        }
        return aXmlCal;
    }

    static String xmlDateTimeWithoutTrailingZeroes(XMLGregorianCalendar c) {
        // The lazy \d+? keeps the shortest prefix after the dot that still leaves a run of zeros
        // at the end of the digit run, so ".120000000" becomes ".12" and ".100000000" becomes
        // ".1". A value without a fraction is left as is.
        return c.toXMLFormat().replaceFirst("(\\.\\d+?)0+(?!\\d)", "$1");
    }
}
