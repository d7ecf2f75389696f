package com.taldatec.smiparser;

import java.util.List;

/**
 * A node of the SMI parse tree. The id tells the kind of node: 0 is the SMIRepository root,
 * the typed nodes use negative ids (-1 SMIObject, -4 SMIMib, ...). The plain nodes -23
 * (a member of OBJECTS, VARIABLES or NOTIFICATIONS) and -24 (a REFERENCE clause) carry
 * their text as value, which {@link #toString()} returns.
 */
public class SimpleNode implements Node {

  protected Node parent;
  protected Node[] children;
  protected int id;
  /** The first token of the construct, e.g. the name of a definition. */
  protected Token token;
  protected String value;

  public SimpleNode(int id) {
    this.id = id;
  }

  public SimpleNode(int id, Token token) {
    this.id = id;
    this.token = token;
  }

  public SimpleNode(int id, Token token, String value) {
    this.id = id;
    this.token = token;
    this.value = value;
  }

  public int getId() {
    return id;
  }

  public Token getToken() {
    return token;
  }

  public void jjtSetParent(Node n) {
    parent = n;
  }

  public Node jjtGetParent() {
    return parent;
  }

  public void jjtAddChild(Node n, int i) {
    if (children == null) {
      children = new Node[i + 1];
    }
    else if (i >= children.length) {
      Node[] c = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) {
    return children[i];
  }

  public int jjtGetNumChildren() {
    return (children == null) ? 0 : children.length;
  }

  /** Appends a child and makes this node its parent. */
  public void addChild(Node n) {
    n.jjtSetParent(this);
    jjtAddChild(n, jjtGetNumChildren());
  }

  /** Appends the given children in their order. */
  public void addChildren(List<? extends Node> nodes) {
    for (Node n : nodes) {
      addChild(n);
    }
  }

  public Object jjtAccept(SMIParserVisitor visitor, Object data) throws SMIParseException {
    return visitor.visit(this, data);
  }

  /** Lets the visitor visit all children in their order. */
  public Object childrenAccept(SMIParserVisitor visitor, Object data) throws SMIParseException {
    if (children != null) {
      for (int i = 0; i < children.length; ++i) {
        children[i].jjtAccept(visitor, data);
      }
    }
    return data;
  }

  /**
   * Returns the value of the node if it has one, otherwise its class name and id.
   */
  public String toString() {
    if (value != null) {
      return value;
    }
    return getClass().getSimpleName() + "(" + id + ")";
  }
}
