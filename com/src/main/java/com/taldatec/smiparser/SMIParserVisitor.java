package com.taldatec.smiparser;

/**
 * A visitor of the SMI parse tree. Each node calls {@link #visit} with itself; the visitor
 * dispatches on {@link SimpleNode#getId()} and visits the children by
 * {@link SimpleNode#childrenAccept}.
 */
public interface SMIParserVisitor {

  Object visit(SimpleNode node, Object data) throws SMIParseException;
}
