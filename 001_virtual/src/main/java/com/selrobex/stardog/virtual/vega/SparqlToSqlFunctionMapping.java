/*
 * Translates SPARQL comparisons and filter functions into Calcite row expressions through the
 * RelBuilder held in a RelBuilderContext. Lookup tables keyed by comparison operator or by
 * function class give each supported function a CallBuilder. A CallBuilder takes the context and
 * the already translated arguments and returns the SQL call. Most entries pass their arguments
 * straight to one standard operator. The starts-with, ends-with, contains and language-match tests
 * are rewritten as LIKE with escaped search text, and concat nests binary CONCAT calls.
 * urlEncodeExpr separately percent-encodes reserved characters through a chain of REPLACE calls.
 */
package com.selrobex.stardog.virtual.vega;

import com.selrobex.stardog.plan.filter.expr.Compare;
import com.selrobex.stardog.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.stardog.plan.filter.functions.datetime.Year;
import com.selrobex.stardog.plan.filter.functions.numeric.Abs;
import com.selrobex.stardog.plan.filter.functions.numeric.Add;
import com.selrobex.stardog.plan.filter.functions.numeric.Ceil;
import com.selrobex.stardog.plan.filter.functions.numeric.Divide;
import com.selrobex.stardog.plan.filter.functions.numeric.Floor;
import com.selrobex.stardog.plan.filter.functions.numeric.Ln;
import com.selrobex.stardog.plan.filter.functions.numeric.Log;
import com.selrobex.stardog.plan.filter.functions.numeric.MathFunction;
import com.selrobex.stardog.plan.filter.functions.numeric.Max;
import com.selrobex.stardog.plan.filter.functions.numeric.Min;
import com.selrobex.stardog.plan.filter.functions.numeric.Mod;
import com.selrobex.stardog.plan.filter.functions.numeric.Multiply;
import com.selrobex.stardog.plan.filter.functions.numeric.Pow;
import com.selrobex.stardog.plan.filter.functions.numeric.Rand;
import com.selrobex.stardog.plan.filter.functions.numeric.Round;
import com.selrobex.stardog.plan.filter.functions.numeric.SQRT;
import com.selrobex.stardog.plan.filter.functions.numeric.Subtract;
import com.selrobex.stardog.plan.filter.functions.numeric.UnaryMinus;
import com.selrobex.stardog.plan.filter.functions.numeric.UnaryPlus;
import com.selrobex.stardog.plan.filter.functions.string.Concat;
import com.selrobex.stardog.plan.filter.functions.string.Contains;
import com.selrobex.stardog.plan.filter.functions.string.EndsWith;
import com.selrobex.stardog.plan.filter.functions.string.LangMatches;
import com.selrobex.stardog.plan.filter.functions.string.LowerCase;
import com.selrobex.stardog.plan.filter.functions.string.Replace;
import com.selrobex.stardog.plan.filter.functions.string.StartsWith;
import com.selrobex.stardog.plan.filter.functions.string.StrLen;
import com.selrobex.stardog.plan.filter.functions.string.StringFunction;
import com.selrobex.stardog.plan.filter.functions.string.Substring;
import com.selrobex.stardog.plan.filter.functions.string.UpperCase;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.OracleSqlOperatorTable;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

public class SparqlToSqlFunctionMapping {

  /**
   * Takes any number of arguments from two up, because concat rejects fewer with
   * IllegalArgumentException.
   */
  static CallBuilder CONCAT_CALL_BUILDER = (theRelBldCtx, theArguments) -> concat(theRelBldCtx, theArguments.toArray(new RexNode[0]));

  /**
   * The escape character of the LIKE patterns below. The search text has it, "%" and "_" escaped
   * by {@link #escapeLike}, so they match only themselves and the "%" added around the text is
   * the only wildcard.
   */
  private static final String LIKE_ESCAPE = "!";

  private static CallBuilder ENDS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
    // Argument 0 is the string tested and argument 1 the suffix; any other count throws
    // IllegalArgumentException.
    Preconditions.checkArgument(theArguments.size() == 2);
    // "%" placed before the suffix turns STRENDS into LIKE, e.g. STRENDS(?x, "son") gives x LIKE
    // '%' || 'son' ESCAPE '!'.
    RexNode aConcat = concat(theRelBldCtx,
                             theRelBldCtx.mRelBuilder.literal("%"),
                             escapeLike(theRelBldCtx, theArguments.get(1)));
    return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat, theRelBldCtx.mRelBuilder.literal(LIKE_ESCAPE));
  };

  private static CallBuilder STARTS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
    Preconditions.checkArgument(theArguments.size() == 2);
    // The escaped prefix comes first and "%" last: a prefix "50%" is escaped to "50!%" and gives
    // the pattern '50!%%', which matches any text starting with the literal 50%.
    RexNode aConcat = concat(theRelBldCtx,
                             escapeLike(theRelBldCtx, theArguments.get(1)),
                             theRelBldCtx.mRelBuilder.literal("%"));
    return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat, theRelBldCtx.mRelBuilder.literal(LIKE_ESCAPE));
  };

  private static CallBuilder CONTAINS_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
    Preconditions.checkArgument(theArguments.size() == 2);
    // Wildcards on both sides let the escaped text match anywhere, e.g. "ab" gives the pattern
    // '%ab%'.
    RexNode aConcat = concat(theRelBldCtx,
                             theRelBldCtx.mRelBuilder.literal("%"),
                             escapeLike(theRelBldCtx, theArguments.get(1)),
                             theRelBldCtx.mRelBuilder.literal("%"));
    return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat, theRelBldCtx.mRelBuilder.literal(LIKE_ESCAPE));
  };

  /*
   * A literal "*" range matches any non-null language tag; otherwise the lowercased tag must
   * equal the lowercased range or start with it and a "-": "de" matches "de" and "de-CH", not
   * "den".
   */
  private static CallBuilder LANG_MATCHES_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
    // Only a literal range can be tested for "*" while planning; a range coming from a column or
    // expression always takes the prefix test below.
    if (RexUtil.isLiteral(theArguments.get(1), false) && "*".equals(((RexLiteral) theArguments.get(1)).getValue2())) {
      return theRelBldCtx.mRelBuilder.isNotNull(theArguments.get(0));
    }
    // Both the tag and the range are lowercased, so the prefix test ignores case. Both end in "-"
    // as well, so the range matches only whole subtags of the tag.
    return STARTS_WITH_CALL_BUILDER.apply(theRelBldCtx, Lists.transform(theArguments, theArgument -> concat(theRelBldCtx, theRelBldCtx.mRelBuilder
      .call(SqlStdOperatorTable.LOWER, theArgument), theRelBldCtx.mRelBuilder.literal("-"))));
  };

  /**
   * Each comparison operator maps to the SQL operator with the same meaning, e.g. Compare.Op.GTE
   * to >=.
   */
  static final ImmutableMap<Compare.Op, SqlOperator> COMPARISON_OP_MAP = ImmutableMap.<Compare.Op, SqlOperator>builder()
                                                                                      .put(Compare.Op.EQ, SqlStdOperatorTable.EQUALS)
                                                                                      .put(Compare.Op.GT, SqlStdOperatorTable.GREATER_THAN)
                                                                                      .put(Compare.Op.GTE, SqlStdOperatorTable.GREATER_THAN_OR_EQUAL)
                                                                                      .put(Compare.Op.LT, SqlStdOperatorTable.LESS_THAN)
                                                                                      .put(Compare.Op.LTE, SqlStdOperatorTable.LESS_THAN_OR_EQUAL)
                                                                                      .put(Compare.Op.NE, SqlStdOperatorTable.NOT_EQUALS)
                                                                                      .build();

  /**
   * Keys are function classes, and ImmutableMap.get matches only an equal Class object, so a
   * subclass of one of these needs its own entry.
   */
  static final ImmutableMap<Class<? extends StringFunction>, CallBuilder> STRING_FUNC_MAP = ImmutableMap
    .<Class<? extends StringFunction>, CallBuilder>builder()
    .put(Concat.class, CONCAT_CALL_BUILDER)
    .put(LowerCase.class, standardCallBuilder(SqlStdOperatorTable.LOWER))
    .put(Replace.class, standardCallBuilder(SqlStdOperatorTable.REPLACE))
    .put(Substring.class, standardCallBuilder(SqlStdOperatorTable.SUBSTRING))
    .put(UpperCase.class, standardCallBuilder(SqlStdOperatorTable.UPPER))
    .put(StrLen.class, standardCallBuilder(VegaSqlOperatorTable.LENGTH))
    .put(Contains.class, CONTAINS_CALL_BUILDER)
    .put(EndsWith.class, ENDS_WITH_CALL_BUILDER)
    .put(StartsWith.class, STARTS_WITH_CALL_BUILDER)
    .put(LangMatches.class, LANG_MATCHES_CALL_BUILDER)
    .build();

  /**
   * Min and Max map to the row-wise LEAST and GREATEST from Calcite's Oracle operator table rather
   * than to aggregate MIN and MAX, and Log maps to base-10 LOG10.
   */
  static final ImmutableMap<Class<? extends MathFunction>, CallBuilder> ARITH_FUNC_MAP = ImmutableMap
    .<Class<? extends MathFunction>, CallBuilder>builder()
    .put(Mod.class, standardCallBuilder(SqlStdOperatorTable.MOD))
    .put(Log.class, standardCallBuilder(SqlStdOperatorTable.LOG10))
    .put(Ceil.class, standardCallBuilder(SqlStdOperatorTable.CEIL))
    .put(UnaryPlus.class, standardCallBuilder(SqlStdOperatorTable.UNARY_PLUS))
    .put(Pow.class, standardCallBuilder(SqlStdOperatorTable.POWER))
    .put(SQRT.class, standardCallBuilder(SqlStdOperatorTable.SQRT))
    .put(UnaryMinus.class, standardCallBuilder(SqlStdOperatorTable.UNARY_MINUS))
    .put(Min.class, standardCallBuilder(OracleSqlOperatorTable.LEAST))
    .put(Multiply.class, standardCallBuilder(SqlStdOperatorTable.MULTIPLY))
    .put(Max.class, standardCallBuilder(OracleSqlOperatorTable.GREATEST))
    .put(Ln.class, standardCallBuilder(SqlStdOperatorTable.LN))
    .put(Floor.class, standardCallBuilder(SqlStdOperatorTable.FLOOR))
    .put(Rand.class, standardCallBuilder(SqlStdOperatorTable.RAND))
    .put(Subtract.class, standardCallBuilder(SqlStdOperatorTable.MINUS))
    .put(Divide.class, standardCallBuilder(SqlStdOperatorTable.DIVIDE))
    .put(Abs.class, standardCallBuilder(SqlStdOperatorTable.ABS))
    .put(Add.class, standardCallBuilder(SqlStdOperatorTable.PLUS))
    .put(Round.class, standardCallBuilder(SqlStdOperatorTable.ROUND))
    .build();

  /**
   * YEAR is the only date and time function mapped here.
   */
  static final ImmutableMap<Class<? extends DateTimeFunction>, CallBuilder> DATETIME_FUNC_MAP = ImmutableMap
    .<Class<? extends DateTimeFunction>, CallBuilder>builder()
          .put(Year.class, standardCallBuilder(SqlStdOperatorTable.YEAR))
          .build();

  /**
   * COALESCE accepts any number of operands and yields the first non-null one, so the arguments
   * pass through unchanged.
   */
  static final CallBuilder COALESCE_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.COALESCE);
  /**
   * Calcite's CASE reads its operands as condition, then-value and else-value, so the three IF
   * arguments must arrive in that order.
   */
  static final CallBuilder IF_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.CASE);

  private static CallBuilder standardCallBuilder(SqlOperator theStandardOperator) {
    // Passes the arguments unchanged and in order to the operator, with no arity check of its own.
    return (theRelBldCtx, theArguments) -> theRelBldCtx.mRelBuilder.call(theStandardOperator, theArguments);
  }

  /**
   * Apply {@code CONCAT} {@link SqlOperator} to all expressions pairwise
   * e.g. concat('Ta', 'l', 'ku') = CONCAT(CONCAT('Ta', 'l'), 'ku')
   */
  public static RexNode concat(RelBuilderContext theRelBldCtx, RexNode... operands) {

    // The first CONCAT call needs two operands, so fewer throw IllegalArgumentException.
    Preconditions.checkArgument(operands.length >= 2);

    RexNode r = theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, operands[0], operands[1]);

    // Each further operand wraps the result so far as its left side, keeping the operands in
    // left-to-right order.
    for (int i = 2; i < operands.length; i++) {
      r = theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, r, operands[i]);
    }

    return r;
  }

  /**
   * Puts the LIKE escape character before itself, "%" and "_" in the text, e.g. "5%_off" becomes
   * "5!%!_off".
   */
  private static RexNode escapeLike(RelBuilderContext theRelBldCtx, RexNode theText) {
    // The escape character is replaced first; replacing it after "%" or "_" would escape the
    // escapes those steps added, turning "%" into "!!%" instead of "!%".
    for (String aChar : new String[] { LIKE_ESCAPE, "%", "_" }) {
      theText = theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.REPLACE, theText, theRelBldCtx.mRelBuilder.literal(aChar),
                                              theRelBldCtx.mRelBuilder.literal(LIKE_ESCAPE + aChar));
    }
    // The result is an expression evaluated by the database, so escaping works for column values
    // as well as for literals.
    return theText;
  }

  /**
   * Each character maps to "%" and its two-digit hexadecimal code, e.g. " " to "%20"; no
   * replacement contains a character that is itself a key, so the order of the REPLACE calls does
   * not change the result.
   */
  private static final ImmutableMap<String, String> CHAR_ESCAPES = ImmutableMap.<String, String>builder()
                                                                               .put(" ", "%20")
                                                                               .put("!", "%21")
                                                                               .put("'", "%27")
                                                                               .put("#", "%23")
                                                                               .put("$", "%24")
                                                                               .put("&", "%26")
                                                                               .put("(", "%28")
                                                                               .put(")", "%29")
                                                                               .put("*", "%2A")
                                                                               .put("+", "%2B")
                                                                               .put(",", "%2C")
                                                                               .put("/", "%2F")
                                                                               .put(":", "%3A")
                                                                               .put(";", "%3B")
                                                                               .put("=", "%3D")
                                                                               .put("?", "%3F")
                                                                               .put("@", "%40")
                                                                               .put("[", "%5B")
                                                                               .put("]", "%5D")
                                                                               .build();

  /**
   * Nests one REPLACE per entry around the previous one, so "a b/c" evaluates to "a%20b%2Fc";
   * unlike the builders above, it takes a RelBuilder directly.
   */
  public static RexNode urlEncodeExpr(final RelBuilder theRelBuilder, RexNode theExpr) {
    for (Map.Entry<String, String> aReplace : CHAR_ESCAPES.entrySet()) {
      theExpr = theRelBuilder.call(SqlStdOperatorTable.REPLACE, theExpr, theRelBuilder.literal(aReplace.getKey()), theRelBuilder
        .literal(aReplace.getValue()));
    }
    return theExpr;
  }

  /**
   * A named interface, so every lookup table above can hold lambdas of one type that take the
   * context and the translated arguments.
   */
  interface CallBuilder extends BiFunction<RelBuilderContext, List<RexNode>, RexNode> {}
}
