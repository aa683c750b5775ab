/*
 * Turns expression text, or type-expression text, into Term trees by running the sable lexer and
 * parser and then walking the parse tree depth-first. Each visited term node leaves exactly one
 * result on termStack, and each type node leaves one on typeStack. A parent handler applies its
 * children in source order, pops their results and combines them through the TermFactory. Names
 * are resolved through the shared ScopeStack and problems go to the BuildContext. A failed subterm
 * is carried upward as null. Because buildContext and location are overwritten by every
 * parseExpression call, one instance must not run two parses at once.
 */
package fiber.core.impl.parse;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Entity;
import fiber.core.api.parse.ExpressionParser;
import fiber.core.api.scope.ScopeStack;
import fiber.core.api.scope.ServiceScope;
import fiber.core.api.service.Service;
import fiber.core.api.term.IsMissingTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.TermFactory;
import fiber.core.api.term.literal.Literal;
import fiber.core.api.term.logic.SwitchCase;
import fiber.core.api.term.ref.FunctionReference;
import fiber.core.api.term.ref.Reference;
import fiber.core.api.type.FunctionType;
import fiber.core.api.type.MethodType;
import fiber.core.api.type.Type;
import fiber.core.impl.LocationImpl;
import fiber.core.impl.parse.sable.analysis.DepthFirstAdapter;
import fiber.core.impl.parse.sable.lexer.Lexer;
import fiber.core.impl.parse.sable.lexer.LexerException;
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
import fiber.core.impl.parse.sable.node.PCase;
import fiber.core.impl.parse.sable.node.PParam;
import fiber.core.impl.parse.sable.node.PTerm;
import fiber.core.impl.parse.sable.node.Start;
import fiber.core.impl.parse.sable.node.TBooleanLiteral;
import fiber.core.impl.parse.sable.node.TFloatLiteral;
import fiber.core.impl.parse.sable.node.TId;
import fiber.core.impl.parse.sable.node.TIntegerLiteral;
import fiber.core.impl.parse.sable.node.TStringLiteral;
import fiber.core.impl.parse.sable.node.Token;
import fiber.core.impl.parse.sable.parser.Parser;
import fiber.core.impl.parse.sable.parser.ParserException;
import fiber.core.impl.scope.FunctionScopeImpl;
import fiber.core.impl.scope.ServiceScopeImpl;
import fiber.core.impl.service.StandardFunctionsService;
import fiber.core.impl.term.CoercionImpl;
import fiber.core.impl.term.TermDumper;
import fiber.core.impl.term.function.LambdaImpl;
import fiber.core.impl.term.function.MethodLambdaImpl;
import fiber.core.impl.term.literal.CollectionLiteralImpl;
import fiber.core.impl.type.CollectionTypeImpl;
import fiber.core.impl.type.FunctionTypeImpl;
import fiber.core.impl.type.MethodTypeImpl;
import fiber.core.impl.type.TypeVariableImpl;
import fiber.core.util.StringEscapeUtils;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Extending DepthFirstAdapter means apply() on a node dispatches to the matching case method here.
 * Each override replaces the default traversal for that node kind, so it must apply its own
 * children explicitly.
 */
public class ExpressionParserImpl extends DepthFirstAdapter implements ExpressionParser {

    /**
     * The factory and scope stack are fixed for the instance's lifetime. Both result stacks start
     * empty, and a successful buildTerm leaves them empty again.
     */
    public ExpressionParserImpl(TermFactory factory, ScopeStack scopeStack) {
        this.factory = factory;
        this.scopeStack = scopeStack;

        termStack = new Stack<Term>();
        typeStack = new Stack<Type>();
    }

    public Term parseExpression(String exprText, boolean typeExpr, Location location, BuildContext buildContext) {
        this.buildContext = buildContext;
        this.location = location;

        String parseText = !typeExpr ? exprText : "@TYPE " + exprText;
        // The PushbackReader is created with a pushback buffer of two characters for the lexer to
        // unread into.
        Parser parser = new Parser(new Lexer(new PushbackReader(new StringReader(parseText), 2)));
        try {
            Start parseTree = parser.parse();
            // A null tree is reported against the whole expression's location, since there is no
            // token to point at.
            if (parseTree == null) {
                buildContext.error(location, "error parsing {0} \"{1}\"", typeExpr ? "type expression" : "expression", exprText);
            } else {
                return buildTerm(parseTree);
            }
        } catch (ParserException p) {
            // The parser exception carries the offending token, so this error is placed on that
            // token's line rather than the expression's first line.
            Token token = p.getToken();
            buildContext.error(getLocation(token), "error parsing {0} \"{1}\", token \"{2}\": {3}", typeExpr ? "type expression" : "expression", exprText, token.getText(), groomSableMessage(p.getLocalizedMessage()));
        } catch (LexerException l) {
            buildContext.error(location, "error lexing {0} \"{1}\": {2}", typeExpr ? "type expression" : "expression", exprText, groomSableMessage(l.getLocalizedMessage()));
        } catch (IOException i) {
            buildContext.error(location, "I/O error while parsing {0} \"{1}\": {2}", typeExpr ? "type expression" : "expression", exprText, groomSableMessage(i.getLocalizedMessage()));
        }
        return null;
    }

    public Term parseValueExpression(String exprText, Location location, BuildContext buildContext) {
        return parseExpression(exprText, false, location, buildContext);
    }

    /**
     * Makes parser and lexer messages readable: "EOF" is renamed, then everything up to the first
     * ']' is cut off. For example, "[1,5] expecting: EOF" becomes " expecting: end of expression",
     * keeping the leading space. A message without ']' keeps only the EOF rename.
     */
    protected String groomSableMessage(String message) {
        message = message.replace("EOF", "end of expression");
        if (message.contains("]")) message = message.substring(message.indexOf(']') + 1);
        return message;
    }

    public Type parseTypeExpression(String text, Location location, BuildContext buildContext) {
        Term term = parseExpression(text, true, location, buildContext);
        return term != null ? term.getType() : null;
    }

    protected Location getLocation(Token token) {
        return new LocationImpl(location.getPath(), location.getLine() + token.getLine() - 1, -1);
    }

    protected Term buildTerm(Start ast) {
        // A complete traversal must leave exactly one term on the stack. Popping it leaves the
        // stack empty for the next parse. The assert is only checked when assertions are enabled.
        ast.apply(this);
        assert termStack.size() == 1;
        return termStack.pop();
    }

    /* Term overrides */

    public void caseATernaryTerm(ATernaryTerm node) {
        // The pushed error counter tracks errors reported while building the three branches. All
        // three are still built so that every error is reported, but the ternary term is created
        // only if none occurred. Each push must be matched by the pop below, or the counts of
        // enclosing constructs go wrong.
        buildContext.pushErrorCount();

        node.getTest().apply(this);
        Term condTerm = termStack.pop();
        node.getIf().apply(this);
        Term ifTerm = termStack.pop();
        node.getElse().apply(this);
        Term elseTerm = termStack.pop();

        Term resultTerm = null;
        if (buildContext.popErrorCount() == 0) {
            resultTerm = factory.newTernaryTerm(condTerm.getLocation(), condTerm, ifTerm, elseTerm);
        }
        termStack.push(resultTerm);
    }

    /**
     * Follows the same error-count pattern as the ternary. The selector, each case and the default
     * are all visited so that every error surfaces, and a null result is pushed if any was
     * reported.
     */
    public void caseASwitchTerm(ASwitchTerm node) {
        buildContext.pushErrorCount();

        node.getSelector().apply(this);
        Term switchSelectorTerm = termStack.pop();
        List<SwitchCase> cases = new ArrayList<SwitchCase>();
        for (PCase pSwitchCase : node.getCases()) {
            ACase aSwitchCase = (ACase)pSwitchCase;
            aSwitchCase.getSelector().apply(this);
            Term selectorTerm = termStack.pop();
            Literal selectorValue;
            if (selectorTerm == null) {
                // resolution already reported an error
                selectorValue = null;
            } else if (selectorTerm.isLiteral()) {
                // Case selectors must be constants. A literal term is used as is; anything else is
                // reported and that case is skipped.
                selectorValue = (Literal) selectorTerm;
            } else {
                buildContext.error(selectorTerm.getLocation(), "switch case selector \"{0}\" is not constant", TermDumper.dump(selectorTerm));
                selectorValue = null;
            }

            aSwitchCase.getBody().apply(this);
            Term bodyTerm = termStack.pop();

            // Cases with a failed selector or body are left out, so the list never holds null
            // entries.
            if (selectorValue != null && bodyTerm != null) {
                cases.add(factory.newSwitchCase(selectorValue, bodyTerm));
            }
        }

        Term defaultTerm = null;
        // The default branch is optional; without one, defaultTerm stays null when passed to the
        // factory.
        if (node.getDefault() != null) {
            node.getDefault().apply(this);
            defaultTerm = termStack.pop();
        }

        Term resultTerm = null;
        if (buildContext.popErrorCount() == 0) {
            resultTerm = factory.newSwitchTerm(switchSelectorTerm.getLocation(), switchSelectorTerm, cases, defaultTerm);
        }
        termStack.push(resultTerm);
    }

    public void caseAOrTerm(AOrTerm node) {
        // Every binary handler below uses this shape. The left operand is applied and popped
        // before the right one, so errors come out in source order. The combined term takes the
        // left operand's location. If either side is null, null is pushed instead of calling the
        // factory, so failures bubble up without extra errors.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newOrTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseAAndTerm(AAndTerm node) {
        // Uses the same null propagation as the or handler. No error-count frame is needed because
        // a failed operand is already null.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newAndTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseAEqTerm(AEqTerm node) {
        // Equality is built from two fully evaluated operands, with the location taken from the
        // left.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newEqTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseANeTerm(ANeTerm node) {
        // Not-equal has its own factory method rather than being built as a negated equality.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newNotEqTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseAGtTerm(AGtTerm node) {
        // Greater-than follows the shared binary pattern.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newGreaterTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseAGeTerm(AGeTerm node) {
        // Greater-or-equal follows the shared binary pattern.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newGreaterEqTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseALtTerm(ALtTerm node) {
        // Less-than follows the shared binary pattern.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newLessTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseALeTerm(ALeTerm node) {
        // Less-or-equal follows the shared binary pattern.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newLessEqTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseAPlusTerm(APlusTerm node) {
        // Plus is built from the two operand terms as they are, with no type checks in this
        // handler.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newPlusTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseAMinusTerm(AMinusTerm node) {
        // Minus follows the shared binary pattern.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newMinusTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseATimesTerm(ATimesTerm node) {
        // Multiplication follows the shared binary pattern.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newMulTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseADivTerm(ADivTerm node) {
        // Division follows the shared binary pattern.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newDivTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseAModTerm(AModTerm node) {
        // Modulo follows the shared binary pattern.
        node.getLeft().apply(this);
        Term leftTerm = termStack.pop();
        node.getRight().apply(this);
        Term rightTerm = termStack.pop();
        Term resultTerm = leftTerm != null && rightTerm != null ? factory.newModTerm(leftTerm.getLocation(), leftTerm, rightTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseAUminusTerm(AUminusTerm node) {
        // Unary handlers apply their single operand and reuse its location. A null operand yields
        // null.
        node.getTerm().apply(this);
        Term term = termStack.pop();
        Term resultTerm = term != null ? factory.newUnaryMinusTerm(term.getLocation(), term) : null;
        termStack.push(resultTerm);
    }

    public void caseANotTerm(ANotTerm node) {
        // Logical not follows the unary pattern.
        node.getTerm().apply(this);
        Term term = termStack.pop();
        Term resultTerm = term != null ? factory.newNotTerm(term.getLocation(), term) : null;
        termStack.push(resultTerm);
    }

    public void caseAIndexTerm(AIndexTerm node) {
        // The collection is applied before the key. The lookup is positioned at the collection
        // term.
        node.getColl().apply(this);
        Term baseTerm = termStack.pop();
        node.getKey().apply(this);
        Term indexTerm = termStack.pop();
        Term resultTerm = baseTerm != null && indexTerm != null ? factory.newIndexLookup(baseTerm.getLocation(), baseTerm, indexTerm) : null;
        termStack.push(resultTerm);
    }

    public void caseADotrefTerm(ADotrefTerm node) {
        // First, see if they're referring just to a service
        if (node.getBase() instanceof AIdTerm) {
            Service service = scopeStack.resolveServiceName(((AIdTerm)node.getBase()).getId().getText());
            if (service != null) {
                TId nameToken = node.getName();
                String name = nameToken.getText();
                ServiceScope serviceScope = new ServiceScopeImpl(service);
                Term ref = serviceScope.resolveValueName(factory, getLocation(nameToken), name);
                // An unresolved member pushes null after reporting, which keeps the
                // one-result-per-node rule.
                if (ref == null) {
                    buildContext.error(getLocation(nameToken), "could not resolve name \"{0}\" in the context of service \"{1}\"", name, service.getName());
                }
                termStack.push(ref);
                return;
            }
        }

        // Otherwise, just construct a late-bound dot reference
        Term resultTerm = null;
        // For any other base, the member name is kept as text in a late-bound reference, so only
        // the base is resolved here.
        node.getBase().apply(this);
        Term baseTerm = termStack.pop();
        if (baseTerm != null) {
            resultTerm = factory.newLateBoundDotReference(baseTerm.getLocation(), baseTerm, node.getName().getText());
        }
        termStack.push(resultTerm);
    }

    public void caseAInvokeTerm(AInvokeTerm node) {
        // The target and every argument are built under one error-count frame, and the invocation
        // is created only if none of them reported an error. Arguments are popped in order, so
        // argTerms matches the written argument order.
        buildContext.pushErrorCount();
        PTerm target = node.getTarget();
        target.apply(this);
        Term targetTerm = termStack.pop();
        List<Term> argTerms = new ArrayList<Term>();
        for (PTerm arg : node.getArgs()) {
            arg.apply(this);
            argTerms.add(termStack.pop());
        }

        Term resultTerm = null;
        if (buildContext.popErrorCount() == 0) {
            // calls to missing() become dedicated is-missing terms
            if (targetTerm instanceof FunctionReference) {
                FunctionReference targetFunctionReference = (FunctionReference) targetTerm;
                // The check compares identity with the MISSING function object, so only a
                // reference that resolved to that exact function is rewritten.
                if (targetFunctionReference.getFunction() == StandardFunctionsService.MISSING) {
                    resultTerm = buildIsMissingTerm(targetFunctionReference, argTerms);
                }
            }
            if (resultTerm == null) {
                resultTerm = factory.newInvocation(targetTerm.getLocation(), targetTerm, argTerms);
            }
        }
        termStack.push(resultTerm);
    }

    /**
     * Requires exactly one argument, and it must be a Reference. For example, missing(a, b)
     * reports an error and returns null.
     */
    private IsMissingTerm buildIsMissingTerm(FunctionReference targetFunctionReference, List<Term> argTerms) {
        IsMissingTerm resultTerm = null;
        if (argTerms.size() != 1) {
            buildContext.error(targetFunctionReference.getLocation(), "invalid call to missing(): must have single reference argument");
        } else {
            Term argTerm = argTerms.get(0);
            if (argTerm instanceof Reference) {
                resultTerm = factory.newIsMissingTerm(argTerm.getLocation(), (Reference)argTerm);
            } else {
                buildContext.error(argTerm.getLocation(), "invalid argument \"{0}\" to missing(): must be a reference", TermDumper.dump(argTerm));
            }
        }
        return resultTerm;
    }

    public void caseAIdTerm(AIdTerm node) {
        TId idToken = node.getId();
        String id = idToken.getText();
        Term resultTerm = scopeStack.resolveValueName(factory, getLocation(idToken), id);
        // An unresolved name reports an error but still pushes null, so enclosing handlers see a
        // failed subterm.
        if (resultTerm == null) {
            // A name on a later line of the expression is reported at its own line.
            Location errorLocation = idToken.getLine() > 1 ? getLocation(idToken) : location;
            Type type = scopeStack.getAmbientType();
            // The ambient type is named in the message only when there is one and no style
            // validation property is set; otherwise the plain message is used.
            if (type != null && scopeStack.getAmbientStyleValidationProperty() == null) {
                buildContext.error(errorLocation, "could not resolve name \"{0}\" in the context of type \"{1}\"", id, type.getExpression());
            } else {
                buildContext.error(errorLocation, "could not resolve name \"{0}\"", id);
            }
        }
        termStack.push(resultTerm);
    }

    public void caseAThisTerm(AThisTerm node) {
        Term resultTerm = null;
        // 'this' is only valid with an ambient type, and the resulting reference is typed with it.
        // The doubled quote in the message is the MessageFormat escape for a single quote.
        Type type = scopeStack.getAmbientType();
        if (type != null) {
            resultTerm = factory.newThisReference(getLocation(node.getThis()), type);
        } else {
            buildContext.error(getLocation(node.getThis()), "cannot resolve ''this'' outside type context");
        }
        termStack.push(resultTerm);
    }

    public void caseABoolTerm(ABoolTerm node) {
        TBooleanLiteral boolLiteral = node.getBooleanLiteral();
        // Boolean.parseBoolean returns true only for "true", ignoring case; any other token text
        // gives false.
        termStack.push(factory.newBooleanConstant(getLocation(boolLiteral), Boolean.parseBoolean(boolLiteral.getText())));
    }

    public void caseAIntTerm(AIntTerm node) {
        TIntegerLiteral intLiteral = node.getIntegerLiteral();
        String text = intLiteral.getText();
        // A trailing l or L is stripped before parsing and selects a long constant.
        if (text.endsWith("l") || text.endsWith("L")) {
            long l = 0;
            try {
                l = Long.parseLong(text.substring(0, text.length() - 1));
            } catch (NumberFormatException e) {
                // On overflow an error is reported, but a zero constant is still pushed so the
                // term stack stays balanced. For example, "9999999999" without a suffix exceeds
                // 2147483647 and yields an int 0 plus an error.
                buildContext.error(getLocation(intLiteral), "\"{0}\" is not a representable long constant", text);
            }
            termStack.push(factory.newLongConstant(getLocation(intLiteral), l));
        } else {
            int i = 0;
            try {
                i = Integer.parseInt(intLiteral.getText());
            } catch (NumberFormatException e) {
                buildContext.error(getLocation(intLiteral), "\"{0}\" is not a representable integer constant", text);
            }
            termStack.push(factory.newIntegerConstant(getLocation(intLiteral), i));
        }
    }

    public void caseAFloatTerm(AFloatTerm node) {
        TFloatLiteral floatLiteral = node.getFloatLiteral();
        String text = floatLiteral.getText();
        // Float.parseFloat accepts the f suffix, so the text is passed whole. Values too large for
        // float become infinity rather than throwing, so the catch only handles malformed text.
        if (text.endsWith("f") || text.endsWith("F")) {
            float f = 0;
            try {
                f = Float.parseFloat(text);
            } catch (NumberFormatException e) {
                buildContext.error(getLocation(floatLiteral), "\"{0}\" is not a representable float constant", text);
            }
            termStack.push(factory.newFloatConstant(getLocation(floatLiteral), f));
        } else {
            // Text without an f or F suffix becomes a double, parsed with Double.parseDouble.
            double d = 0;
            try {
                d = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                buildContext.error(getLocation(floatLiteral), "\"{0}\" is not a representable double constant", text);
            }
            termStack.push(factory.newDoubleConstant(getLocation(floatLiteral), d));
        }
    }

    public void caseAStringTerm(AStringTerm node) {
        TStringLiteral stringLiteral = node.getStringLiteral();
        String text = stringLiteral.getText();
        // The first and last characters are taken to be the quotes and are stripped, then Java
        // escapes are decoded.
        String value = StringEscapeUtils.unescapeJava(text.substring(1, text.length() - 1));
        Term term;
        // A decoded value of exactly one character becomes a character constant. For example, "\n"
        // is two characters in the source but one after unescaping, so it becomes a char. An empty
        // value, or one of two or more characters, becomes a string.
        if (value.length() == 1) {
            term = factory.newCharacterConstant(getLocation(stringLiteral), value.charAt(0));
        } else {
            term = factory.newStringConstant(getLocation(stringLiteral), value);
        }
        termStack.push(term);
    }

    public void caseALambdaTerm(ALambdaTerm node) {
        Type ambientType = scopeStack.getAmbientType();
        // Inside an entity type, the lambda becomes a method bound to that entity; otherwise it is
        // a plain function.
        boolean isMethod = ambientType != null && ambientType.isEntity();
        FunctionType lambdaType = isMethod ? new MethodTypeImpl((Entity) ambientType) : new FunctionTypeImpl();

        buildContext.pushErrorCount();
        // The function scope is pushed before the parameters are applied, so caseAParam can add to
        // its signature. The body is applied after the parameters, so it can resolve them by name.
        // The scope is popped whether or not errors occurred.
        scopeStack.pushScope(new FunctionScopeImpl(lambdaType));
        for (PParam e : node.getParams()) {
            e.apply(this);
        }
        node.getBody().apply(this);
        Term bodyTerm = termStack.pop();
        scopeStack.popScope();

        // If a parameter or the body reported an error, null is pushed instead of a lambda,
        // keeping one result for this node.
        if (buildContext.popErrorCount() == 0) {
            Term lambda = isMethod
                    ? new MethodLambdaImpl(bodyTerm.getLocation(), (MethodType) lambdaType, bodyTerm)
                    : new LambdaImpl(bodyTerm.getLocation(), lambdaType, bodyTerm);
            termStack.push(lambda);
        } else {
            termStack.push(null);
        }
    }

    public void caseACollLitTerm(ACollLitTerm node) {
        List<Term> elements = new ArrayList<Term>();
        // Iterates over a snapshot of the element list, so changes to the node's own list during
        // application cannot disturb the loop.
        List<PTerm> copy = new ArrayList<PTerm>(node.getElements());
        for (PTerm e : copy) {
            e.apply(this);
            elements.add(termStack.pop());
        }
        // The literal is positioned at the whole expression's location rather than at an element,
        // and the third argument is passed as null.
        termStack.push(new CollectionLiteralImpl(location, elements, null));
    }

    public void caseATypeTerm(ATypeTerm node) {
        // The type node pushes onto typeStack, not termStack. Its result is wrapped in a
        // CoercionImpl at the expression's location, so the expression still yields one term. A
        // failed type yields null.
        node.getType().apply(this);
        Type type = typeStack.pop();
        termStack.push(type != null ? new CoercionImpl(location, type, null) : null);
    }

    /* Param overrides */

    public void caseAParam(AParam node) {
        // Registers the parameter on the ambient function signature. That signature comes from the
        // scope caseALambdaTerm pushes, so this handler relies on running inside it. A parameter
        // whose type failed to resolve is skipped.
        String name = node.getId().getText();
        node.getType().apply(this);
        Type type = typeStack.pop();
        if (type != null) {
            scopeStack.getAmbientFunctionSignature().addParameter(buildContext, getLocation(node.getId()), name, type);
        }
    }

    /* Type overrides */

    public void caseAIdType(AIdType node) {
        // The name is looked up as a type through the scope stack. If it is undefined, null is
        // pushed after reporting so typeStack stays balanced.
        Type type = scopeStack.resolveTypeName(node.getId().getText());
        if (type == null) {
            buildContext.error(getLocation(node.getId()), "type \"{0}\" is undefined", node.getId().getText());
        }
        typeStack.push(type);
    }

    public void caseAVarType(AVarType node) {
        // A type variable is created from its name alone, with no lookup, so it cannot fail.
        typeStack.push(new TypeVariableImpl(node.getId().getText()));
    }

    public void caseACollType(ACollType node) {
        // The element type is applied first. The collection type is built only if that element
        // type resolved.
        node.getItem().apply(this);
        Type elementType = typeStack.pop();
        typeStack.push(elementType != null ? new CollectionTypeImpl(elementType) : null);
    }

    public void caseACollLenType(ACollLenType node) {
        // The fixed length is read from the token text before the element type is applied. The
        // collection type is created with both the element type and that length.
        int len = Integer.parseInt(node.getLen().getText());
        node.getItem().apply(this);
        Type elementType = typeStack.pop();
        typeStack.push(elementType != null ? new CollectionTypeImpl(elementType, len) : null);
    }

    /**
     * Builds every term and constant that is not constructed directly with an Impl class in this
     * file.
     */
    private final TermFactory factory;

    /**
     * Shared with lambda handling, which pushes and pops function scopes on it during a parse.
     */
    private final ScopeStack scopeStack;

    /**
     * Holds one entry per completed term node. A null entry marks a subterm that failed, and an
     * error has normally been reported for it.
     */
    private final Stack<Term> termStack;

    /**
     * Holds one entry per completed type node. It is kept separate so type handlers never mix with
     * pending term results.
     */
    private final Stack<Type> typeStack;

    /**
     * Set at the start of each parseExpression call; every handler reports errors to it.
     */
    private BuildContext buildContext;

    /**
     * The base location of the current expression. getLocation adds token lines to it, and several
     * handlers use it directly.
     */
    private Location location;
}
