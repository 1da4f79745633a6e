/*
 * Pairs a Type with an optional list of integers that never changes after construction; the
 * one-argument constructor leaves the data null.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;

class TransportVerdict {
	enum Type { Discard, Unsolicited, Response }
	
	private Type type;
	
	private ArrayList<Integer> data;

	TransportVerdict(Type type) {
		this(type, null);
	}
	
	
	TransportVerdict(Type type, ArrayList<Integer> data) {
		this.type = type;
		this.data = data;
	}

	
	ArrayList<Integer> getData() {
		return data;
	}
	
	
	Type getType() {
		return type;
	}
}
