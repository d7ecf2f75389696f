package com.taldatec.smiparser;

/**
 * A node of the parse tree the SMI parser builds. The root is an SMIRepository; its
 * subclasses identify themselves by negative ids (see {@link SimpleNode#getId()}).
 */
public interface Node {

  /** Sets the parent of this node. */
  void jjtSetParent(Node n);

  /** Returns the parent of this node, <code>null</code> for the root. */
  Node jjtGetParent();

  /** Sets the child at index i, growing the child array if needed. */
  void jjtAddChild(Node n, int i);

  /** Returns the child at index i. */
  Node jjtGetChild(int i);

  /** Returns the number of children. */
  int jjtGetNumChildren();

  /** Accepts a visitor. */
  Object jjtAccept(SMIParserVisitor visitor, Object data) throws SMIParseException;
}
