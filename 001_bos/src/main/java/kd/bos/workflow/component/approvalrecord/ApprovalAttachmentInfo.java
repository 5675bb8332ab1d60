/*
 * A serializable bean for one attachment of an approval comment, holding its id, name and url as
 * plain strings; IApprovalRecordItem sets and returns lists of it.
 */
package kd.bos.workflow.component.approvalrecord;

import java.io.Serializable;

/**
 * 审批意见的一个附件
 */
public class ApprovalAttachmentInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String url;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
