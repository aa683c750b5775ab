/*
 * Declares a visitor over the sable parse tree of terms, with one case method per node kind. The
 * node kinds are the root Start, the term productions, cases, parameters, the type forms, the
 * tokens and EOF. getIn, setIn, getOut and setOut let an implementation attach one value to each
 * node on the way in and one on the way out. A single traversal can then hand data down to
 * children and results back up to parents. Because it extends Switch, any implementation can be
 * passed wherever the node classes accept a Switch.
 */
package fiber.core.impl.parse.sable.analysis;

import fiber.core.impl.parse.sable.node.AAndTerm;
import fiber.core.impl.parse.sable.node.ABoolTerm;
import fiber.core.impl.parse.sable.node.ACase;
import fiber.core.impl.parse.sable.node.ACollLenType;
import fiber.core.impl.parse.sable.node.ACollLitTerm;
import fiber.core.impl.parse.sable.node.ACollType;
import fiber.core.impl.parse.sable.node.ADivTerm;
import fiber.core.impl.parse.sable.node.ADotrefTerm;
import fiber.core.impl.parse.sable.node.AEqTerm;
import fiber.core.impl.parse.sable.node.AFloatTerm;
import fiber.core.impl.parse.sable.node.AGeTerm;
import fiber.core.impl.parse.sable.node.AGtTerm;
import fiber.core.impl.parse.sable.node.AIdTerm;
import fiber.core.impl.parse.sable.node.AIdType;
import fiber.core.impl.parse.sable.node.AIndexTerm;
import fiber.core.impl.parse.sable.node.AIntTerm;
import fiber.core.impl.parse.sable.node.AInvokeTerm;
import fiber.core.impl.parse.sable.node.ALambdaTerm;
import fiber.core.impl.parse.sable.node.ALeTerm;
import fiber.core.impl.parse.sable.node.ALtTerm;
import fiber.core.impl.parse.sable.node.AMinusTerm;
import fiber.core.impl.parse.sable.node.AModTerm;
import fiber.core.impl.parse.sable.node.ANeTerm;
import fiber.core.impl.parse.sable.node.ANotTerm;
import fiber.core.impl.parse.sable.node.AOrTerm;
import fiber.core.impl.parse.sable.node.AParam;
import fiber.core.impl.parse.sable.node.APlusTerm;
import fiber.core.impl.parse.sable.node.AStringTerm;
import fiber.core.impl.parse.sable.node.ASwitchTerm;
import fiber.core.impl.parse.sable.node.ATernaryTerm;
import fiber.core.impl.parse.sable.node.AThisTerm;
import fiber.core.impl.parse.sable.node.ATimesTerm;
import fiber.core.impl.parse.sable.node.ATypeTerm;
import fiber.core.impl.parse.sable.node.AUminusTerm;
import fiber.core.impl.parse.sable.node.AVarType;
import fiber.core.impl.parse.sable.node.EOF;
import fiber.core.impl.parse.sable.node.Node;
import fiber.core.impl.parse.sable.node.Start;
import fiber.core.impl.parse.sable.node.Switch;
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
import fiber.core.impl.parse.sable.node.TWhiteSpace;

public interface Analysis extends Switch
{
    /**
     * Stores and reads a per-node value that a caller can set on a node before handling it, for
     * example context passed down from its parent.
     */
    Object getIn(Node node);
    void setIn(Node node, Object o);
    /**
     * The out slot holds a node's result, for example the value computed for a subterm by its case
     * method, for its parent's case method to read.
     */
    Object getOut(Node node);
    void setOut(Node node, Object o);

    /**
     * Handles the root node of a parsed tree.
     */
    void caseStart(Start node);
    /**
     * The conditional term forms come first, followed by the binary operators and then unary minus
     * and not; each has its own method, so an implementation handles every operator form
     * explicitly.
     */
    void caseATernaryTerm(ATernaryTerm node);
    void caseASwitchTerm(ASwitchTerm node);
    void caseAOrTerm(AOrTerm node);
    void caseAAndTerm(AAndTerm node);
    void caseAEqTerm(AEqTerm node);
    void caseANeTerm(ANeTerm node);
    void caseAGtTerm(AGtTerm node);
    void caseAGeTerm(AGeTerm node);
    void caseALtTerm(ALtTerm node);
    void caseALeTerm(ALeTerm node);
    void caseAPlusTerm(APlusTerm node);
    void caseAMinusTerm(AMinusTerm node);
    void caseATimesTerm(ATimesTerm node);
    void caseADivTerm(ADivTerm node);
    void caseAModTerm(AModTerm node);
    void caseAUminusTerm(AUminusTerm node);
    void caseANotTerm(ANotTerm node);
    void caseAIndexTerm(AIndexTerm node);
    void caseADotrefTerm(ADotrefTerm node);
    void caseAInvokeTerm(AInvokeTerm node);
    void caseAIdTerm(AIdTerm node);
    void caseAThisTerm(AThisTerm node);
    void caseABoolTerm(ABoolTerm node);
    void caseAIntTerm(AIntTerm node);
    void caseAFloatTerm(AFloatTerm node);
    void caseAStringTerm(AStringTerm node);
    /**
     * Lambda, collection literal and type terms are the remaining term forms.
     */
    void caseALambdaTerm(ALambdaTerm node);
    void caseACollLitTerm(ACollLitTerm node);
    void caseATypeTerm(ATypeTerm node);
    /**
     * Productions that are not terms themselves: a case, a parameter and the type forms, including
     * collection types with and without a length.
     */
    void caseACase(ACase node);
    void caseAParam(AParam node);
    void caseAIdType(AIdType node);
    void caseAVarType(AVarType node);
    void caseACollType(ACollType node);
    void caseACollLenType(ACollLenType node);
    /**
     * Token cases, one per lexical token kind, so an implementation can react to punctuation,
     * operators or literal text apart from the productions that contain them.
     */
    void caseTWhiteSpace(TWhiteSpace node);
    void caseTLParen(TLParen node);
    void caseTRParen(TRParen node);
    void caseTLBrace(TLBrace node);
    void caseTRBrace(TRBrace node);
    void caseTLBracket(TLBracket node);
    void caseTRBracket(TRBracket node);
    void caseTVbar(TVbar node);
    void caseTSemicolon(TSemicolon node);
    void caseTColon(TColon node);
    void caseTComma(TComma node);
    void caseTDot(TDot node);
    void caseTNot(TNot node);
    void caseTAssign(TAssign node);
    void caseTEq(TEq node);
    void caseTNe(TNe node);
    void caseTGt(TGt node);
    void caseTGe(TGe node);
    void caseTLt(TLt node);
    void caseTLe(TLe node);
    void caseTAnd(TAnd node);
    void caseTOr(TOr node);
    void caseTPlus(TPlus node);
    void caseTMinus(TMinus node);
    void caseTTimes(TTimes node);
    void caseTDiv(TDiv node);
    void caseTMod(TMod node);
    void caseTQuestion(TQuestion node);
    void caseTAt(TAt node);
    void caseTThis(TThis node);
    void caseTBooleanLiteral(TBooleanLiteral node);
    void caseTIntegerLiteral(TIntegerLiteral node);
    void caseTFloatLiteral(TFloatLiteral node);
    void caseTStringLiteral(TStringLiteral node);
    void caseTId(TId node);
    void caseTTypeMarker(TTypeMarker node);
    /**
     * The end-of-input marker, handled like any other token.
     */
    void caseEOF(EOF node);
}
