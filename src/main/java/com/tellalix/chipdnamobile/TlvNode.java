/*
 * Tree node for TLV data that holds an integer tag number, an optional data byte array and a list
 * of child nodes. It also has level and position fields that callers set. toString delegates to
 * TlvNodeCodec.dump starting at depth 0.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

class TlvNode {
	
	private int tagNumber;
	/**
	 * Stays null for nodes built without data, such as those made by the one-argument constructor
	 * or by addChild.
	 */
	private byte[] data = null;
	int position = 0;
	private int level = 0;
	private List<TlvNode> children = new ArrayList<TlvNode>();
	
	public TlvNode(int tagNumber) {
		this.tagNumber = tagNumber;
	}
	
	public TlvNode(int tagNumber, byte[] data) {
		this.tagNumber = tagNumber;
		this.data = data;
	}
	
	public void addChild(int tagNumber) {
		TlvNode child = new TlvNode(tagNumber);
		children.add(child);
	}
	
	public void addChildWithData(int tagNumber, byte[] data) {
		TlvNode child = new TlvNode(tagNumber, data);
		children.add(child);
	}
	
	public void addNode(TlvNode node) {
		children.add(node);
	}
	
	public int getTagNumber() {
		return tagNumber;
	}
	
	public void setTagNumber(int tagNumber) {
		this.tagNumber = tagNumber;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	/**
	 * Returns the live list, so callers can change the children directly; setChildren stores the
	 * given list without copying it.
	 */
	public List<TlvNode> getChildren() {
		return children;
	}
	
	public void setChildren(List<TlvNode> children) {
		this.children = children;
	}
	
	@Override
	public String toString() {
		return TlvNodeCodec.dump(this, 0);
	}

}
