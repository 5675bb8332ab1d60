/*
 * Serializable value pairing an entity number with an index string, describing a built-in role
 * dimension. It is a plain mutable bean with an empty constructor and a full constructor.
 */
package kd.bos.workflow.engine.impl.calculator;

import java.io.Serializable;

/** 内置角色维度*/
public class RoleDimension implements Serializable {
	/**
	 * A fixed serial version lets serialized instances still read back after recompiling, as long
	 * as the fields stay compatible.
	 */
	private static final long serialVersionUID = -4384763862126651912L;
	private String entityNumber;
	private String index;
	public RoleDimension() {
		super();
	}
	public RoleDimension(String entityNumber, String index) {
		super();
		this.entityNumber = entityNumber;
		this.index = index;
	}
	public String getEntityNumber() {
		return entityNumber;
	}
	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
	
	
	
}
