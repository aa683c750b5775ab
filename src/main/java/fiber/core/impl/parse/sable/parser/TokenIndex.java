/*
 * Visitor that turns a token's concrete class into a small integer: applying it to a token runs
 * the matching case, which stores a fixed value from 0 to 35 in index. Punctuation and operators
 * come first (0 to 28), then literals and identifiers (29 to 33), the type marker (34), and end of
 * input last (35). The state lives in one field that the cases overwrite and never clear, so a
 * caller must apply the visitor and read index before the next token.
 */
package fiber.core.impl.parse.sable.parser;

import fiber.core.impl.parse.sable.analysis.AnalysisAdapter;
import fiber.core.impl.parse.sable.node.EOF;
import fiber.core.impl.parse.sable.node.TAnd;
import fiber.core.impl.parse.sable.node.TAssign;
import fiber.core.impl.parse.sable.node.TAt;
import fiber.core.impl.parse.sable.node.TBooleanLiteral;
import fiber.core.impl.parse.sable.node.TColon;
import fiber.core.impl.parse.sable.node.TComma;
import fiber.core.impl.parse.sable.node.TDiv;
import fiber.core.impl.parse.sable.node.TDot;
import fiber.core.impl.parse.sable.node.TEq;
import fiber.core.impl.parse.sable.node.TFloatLiteral;
import fiber.core.impl.parse.sable.node.TGe;
import fiber.core.impl.parse.sable.node.TGt;
import fiber.core.impl.parse.sable.node.TId;
import fiber.core.impl.parse.sable.node.TIntegerLiteral;
import fiber.core.impl.parse.sable.node.TLBrace;
import fiber.core.impl.parse.sable.node.TLBracket;
import fiber.core.impl.parse.sable.node.TLParen;
import fiber.core.impl.parse.sable.node.TLe;
import fiber.core.impl.parse.sable.node.TLt;
import fiber.core.impl.parse.sable.node.TMinus;
import fiber.core.impl.parse.sable.node.TMod;
import fiber.core.impl.parse.sable.node.TNe;
import fiber.core.impl.parse.sable.node.TNot;
import fiber.core.impl.parse.sable.node.TOr;
import fiber.core.impl.parse.sable.node.TPlus;
import fiber.core.impl.parse.sable.node.TQuestion;
import fiber.core.impl.parse.sable.node.TRBrace;
import fiber.core.impl.parse.sable.node.TRBracket;
import fiber.core.impl.parse.sable.node.TRParen;
import fiber.core.impl.parse.sable.node.TSemicolon;
import fiber.core.impl.parse.sable.node.TStringLiteral;
import fiber.core.impl.parse.sable.node.TThis;
import fiber.core.impl.parse.sable.node.TTimes;
import fiber.core.impl.parse.sable.node.TTypeMarker;
import fiber.core.impl.parse.sable.node.TVbar;

/**
 * Extends AnalysisAdapter so only token cases need overriding; a token class without an override
 * here is handled by AnalysisAdapter instead and does not set index in this class.
 */
class TokenIndex extends AnalysisAdapter {
	/**
	 * Holds the result of the most recent case; each numbered case writes a distinct value, so no
	 * two token classes share an index.
	 */
	int index;

	/**
	 * Example: applying this visitor to a TLParen token leaves index at 0, and applying it to a
	 * TRParen leaves it at 1.
	 */
	public void caseTLParen(TLParen node) {
		this.index = 0;
	}

	public void caseTRParen(TRParen node) {
		this.index = 1;
	}

	public void caseTLBrace(TLBrace node) {
		this.index = 2;
	}

	public void caseTRBrace(TRBrace node) {
		this.index = 3;
	}

	public void caseTLBracket(TLBracket node) {
		this.index = 4;
	}

	public void caseTRBracket(TRBracket node) {
		this.index = 5;
	}

	public void caseTVbar(TVbar node) {
		this.index = 6;
	}

	public void caseTSemicolon(TSemicolon node) {
		this.index = 7;
	}

	public void caseTColon(TColon node) {
		this.index = 8;
	}

	public void caseTComma(TComma node) {
		this.index = 9;
	}

	public void caseTDot(TDot node) {
		this.index = 10;
	}

	public void caseTNot(TNot node) {
		this.index = 11;
	}

	public void caseTAssign(TAssign node) {
		this.index = 12;
	}

	public void caseTEq(TEq node) {
		this.index = 13;
	}

	public void caseTNe(TNe node) {
		this.index = 14;
	}

	public void caseTGt(TGt node) {
		this.index = 15;
	}

	public void caseTGe(TGe node) {
		this.index = 16;
	}

	public void caseTLt(TLt node) {
		this.index = 17;
	}

	public void caseTLe(TLe node) {
		this.index = 18;
	}

	public void caseTAnd(TAnd node) {
		this.index = 19;
	}

	public void caseTOr(TOr node) {
		this.index = 20;
	}

	public void caseTPlus(TPlus node) {
		this.index = 21;
	}

	public void caseTMinus(TMinus node) {
		this.index = 22;
	}

	public void caseTTimes(TTimes node) {
		this.index = 23;
	}

	public void caseTDiv(TDiv node) {
		this.index = 24;
	}

	public void caseTMod(TMod node) {
		this.index = 25;
	}

	public void caseTQuestion(TQuestion node) {
		this.index = 26;
	}

	public void caseTAt(TAt node) {
		this.index = 27;
	}

	public void caseTThis(TThis node) {
		this.index = 28;
	}

	/**
	 * Literal and identifier tokens get one number per class, whatever their text, so two
	 * different integer literals both map to 30.
	 */
	public void caseTBooleanLiteral(TBooleanLiteral node) {
		this.index = 29;
	}

	public void caseTIntegerLiteral(TIntegerLiteral node) {
		this.index = 30;
	}

	public void caseTFloatLiteral(TFloatLiteral node) {
		this.index = 31;
	}

	public void caseTStringLiteral(TStringLiteral node) {
		this.index = 32;
	}

	public void caseTId(TId node) {
		this.index = 33;
	}

	public void caseTTypeMarker(TTypeMarker node) {
		this.index = 34;
	}

	/**
	 * EOF takes the highest value, 35, which follows the 35 tokens numbered before it, so valid
	 * results span 36 values.
	 */
	public void caseEOF(EOF node) {
		this.index = 35;
	}
}
