package com.ibm.systemz.common.jface.example;

import java.util.ArrayList;

import lpg.runtime.IAst;
import lpg.runtime.IAstVisitor;
import lpg.runtime.IToken;

/**
 * A node of the EXL AST: the program, a division, a paragraph or a statement, spanning its tokens.
 */
public class ExlNode implements IAst {

	/** Kinds of nodes, each nested in the kinds before it. */
	public static final int PROGRAM = 0, DIVISION = 1, PARAGRAPH = 2, STATEMENT = 3;

	private final int kind;
	private final String name;
	private IToken left;
	private IToken right;
	private ExlNode parent;
	private final ArrayList<ExlNode> children = new ArrayList<ExlNode>();

	/**
	 * @param kind one of {@link #PROGRAM}, {@link #DIVISION}, {@link #PARAGRAPH}, {@link #STATEMENT}
	 * @param name the name shown in the outline
	 * @param left the first token, or null
	 * @param right the last token, or null
	 */
	public ExlNode(int kind, String name, IToken left, IToken right) {
		this.kind = kind;
		this.name = name;
		this.left = left;
		this.right = right;
	}

	/**
	 * Adds a child as the last one, in the innermost last node that may hold its kind; the nodes holding it
	 * are extended to its last token.
	 */
	public void add(ExlNode child) {
		ExlNode container = this;
		while (!container.children.isEmpty() && container.last().kind < child.kind) {
			container = container.last();
		}
		child.parent = container;
		container.children.add(child);
		for (ExlNode n = container; n != null; n = n.parent) {
			n.right = child.right;
			if (n.left == null) {
				n.left = child.left;
			}
		}
	}

	private ExlNode last() {
		return children.get(children.size() - 1);
	}

	/** @return the kind of the node */
	public int getKind() {
		return kind;
	}

	/** @return the name shown in the outline */
	public String getName() {
		return name;
	}

	public IAst getNextAst() {
		return null;
	}

	public IAst getParent() {
		return parent;
	}

	public IToken getLeftIToken() {
		return left;
	}

	public IToken getRightIToken() {
		return right;
	}

	public IToken[] getPrecedingAdjuncts() {
		return left.getPrecedingAdjuncts();
	}

	public IToken[] getFollowingAdjuncts() {
		return right.getFollowingAdjuncts();
	}

	public ArrayList<ExlNode> getChildren() {
		return children;
	}

	public ArrayList<ExlNode> getAllChildren() {
		return children;
	}

	public void accept(IAstVisitor visitor) {
		if (visitor.preVisit(this)) {
			for (ExlNode child : children) {
				child.accept(visitor);
			}
		}
		visitor.postVisit(this);
	}
}
