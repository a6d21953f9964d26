/*
 * Extends Calcite's standard operator table with a CONCAT taking two or more operands, plus
 * LENGTH, LEFT and RIGHT. It can also register extra function names taken from a comma-separated
 * list. Each such custom function accepts any number of operands. Its type is inferred from its
 * first argument, and its name is written into generated SQL exactly as given, without quoting.
 */
package com.selrobex.stardog.virtual.vega;

import java.util.Arrays;

import org.apache.calcite.sql.SqlFunction;
import org.apache.calcite.sql.SqlFunctionCategory;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperandCountRange;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.InferTypes;
import org.apache.calcite.sql.type.OperandTypes;
import org.apache.calcite.sql.type.ReturnTypes;
import org.apache.calcite.sql.type.SqlOperandCountRanges;
import org.apache.calcite.sql.type.SqlOperandTypeChecker;
import org.apache.calcite.sql.type.SqlOperandTypeInference;
import org.apache.calcite.sql.type.SqlReturnTypeInference;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeTransforms;
import org.apache.calcite.util.Util;

/**
 * Standard SQL operator table extended with additional string functions and optional user-defined functions
 */
public class VegaSqlOperatorTable extends SqlStdOperatorTable{

    /**
     * Accepts two or more operands of any type and returns a nullable VARCHAR(2000).
     */
    public static final SqlFunction VARIADIC_CONCAT_FUNCTION = new SqlFunction(
            "CONCAT",
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.cascade(ReturnTypes.explicit(SqlTypeName.VARCHAR, 2000), SqlTypeTransforms.TO_NULLABLE),
            null,
            OperandTypes.variadic(SqlOperandCountRanges.from(2)),
            SqlFunctionCategory.STRING
    );

    /**
     * Takes one character operand and returns a nullable integer.
     */
    public static final SqlFunction LENGTH = new SqlFunction(
            "LENGTH",
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.INTEGER_NULLABLE,
            null,
            OperandTypes.CHARACTER,
            SqlFunctionCategory.STRING
            );


    /**
     * Takes any value and an integer, and returns the first argument's type; RIGHT below is
     * declared the same way.
     */
    public static final SqlFunction LEFT = new SqlFunction(
            "LEFT",
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0,
            null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.INTEGER),
            SqlFunctionCategory.STRING);

    public static final SqlFunction RIGHT = new SqlFunction(
            "RIGHT",
            SqlKind.OTHER_FUNCTION,
            ReturnTypes.ARG0,
            null,
            OperandTypes.family(SqlTypeFamily.ANY, SqlTypeFamily.INTEGER),
            SqlFunctionCategory.STRING);

    /**
     * Shared table used when no custom functions are configured.
     */
    static VegaSqlOperatorTable INSTANCE = new VegaSqlOperatorTable();

    private VegaSqlOperatorTable() {
        // Calcite's reflective init registers the operators held in public static fields,
        // including the four declared above.
        init();
    }

    public VegaSqlOperatorTable(String customFunctions) {
        init();
        // Names are split on commas without trimming, so "f1,f2" registers f1 and f2, but any
        // spaces around a name stay part of it.
        Arrays.stream(customFunctions.split(",")).forEach(this::registerFunction);
    }

    public void registerFunction(String functionName) {
        // The return type follows the first argument, made nullable and varying; unknown operand
        // types are inferred from the first known one.
        SqlFunction f = new CustomFunction(functionName, SqlKind.OTHER_FUNCTION, ReturnTypes.ARG0_NULLABLE_VARYING, InferTypes.FIRST_KNOWN, OperandTypes.VARIADIC);
        register(f);
    }

    private static class UnquotedIdentifier extends SqlIdentifier {
        public UnquotedIdentifier(String name) {
            super(name, SqlParserPos.ZERO);
        }
        @Override
        public void unparse(SqlWriter writer, int leftPrec, int rightPrec) {
            // Prints only the last name part, verbatim, so the dialect applies no identifier
            // quoting to custom function calls.
            writer.print(Util.last(names));
        }
    }

    private static class CustomFunction extends SqlFunction {
        CustomFunction(String name, SqlKind kind, SqlReturnTypeInference returnTypeInference, SqlOperandTypeInference operandTypeInference, SqlOperandTypeChecker operandTypeChecker) {
            super(name, new UnquotedIdentifier(name), kind, returnTypeInference, operandTypeInference, operandTypeChecker, null, SqlFunctionCategory.USER_DEFINED_FUNCTION);
        }

        public SqlOperandCountRange getOperandCountRange() {
            // Lifts any limit on the operand count, so calls with any number of arguments pass
            // validation.
            return SqlOperandCountRanges.any();
        }
    }

}
