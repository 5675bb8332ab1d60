/*
 * Each constant carries the lower-case text kept in storage; compare stored values with
 * getState(), not name().
 */
package kd.bos.workflow.engine.impl.concurrent;

/** The state of a piece of concurrent data: written and waiting, or dealt with. */
public enum ConcurrentDataState {

	CREATE("create"),

	DEALDONE("dealdone");

	/**
	 * Stored in the state column.
	 */
	private String state;

	ConcurrentDataState(String state) {
		this.state = state;
	}

	public String getState() {
		return this.state;
	}
}
